/*
 * Shows a form that logs the player in without input two seconds after it is built. The
 * constructor sets the background and layout, then initAuths makes this form the listener of the
 * third-party auths, initialises those not yet ready and starts a Timer. When the Timer fires,
 * automaticLogin runs a token login for the first saved user, or a Google login when no user is
 * saved. The auth callbacks finish the flow: success completes the login, failure falls back to a
 * guest login, and cancelling dismisses the activity.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KHAuth
import com.brinorel.mdeivy.wsrbe.KHAuthListener
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm
import java.util.Timer
import java.util.TimerTask

/**
 * 自动登录界面
 */
@SuppressLint("ResourceAsColor")
class AutomaticLoginFrom @SuppressLint("ResourceType") constructor(
    aActivity: QWActivity,
    aArgs: HashMap<String, Any>?
) : QYForm(aActivity), KHAuthListener, YQConstants {

    // Declared before init, which sets it through initAuths; cancelled in onStop.
    private var mTimer: Timer? = null

    init {
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.mosdk_form_google_automatic_login_layout)
        initAuths(aActivity, this)
    }

    /**
     * 展示自动登录
     */
    private fun automaticLogin() {
        val run = Runnable {
            val plugin = Plugin.instance()!!
            // 是否存在已保存用户：有则自动 token 登录；没有则自动 Google 登录
            val lUser: LTUser? = plugin.getUserAt(0)
            if (lUser != null) {
                // 自动 token 登录
                automaticTokenLogin(activity, lUser)
            } else {
                // 自动登录google
                autoLoginWithGoogle(activity)
            }
        }
        // The TimerTask runs on the Timer's own background thread, so the choice between token and
        // Google login is posted to the main looper.
        Handler(Looper.getMainLooper()).post(run)
    }

    /**
     * 自动 token 登录方法
     * @param aActivity
     * @param aUser
     */
    private fun automaticTokenLogin(aActivity: QWActivity, aUser: LTUser) {
        val plugin = Plugin.instance()!!
        plugin.tokenLogin(aActivity, aUser, true)
        // After the token login starts, an event carrying the activity under arg.activity is sent
        // so that WSRBEU listeners learn an automatic token login took place.
        val event = KGEvent(this, "event.platform.token.automatic.login")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    /**
     * 自动登录三方谷歌登录
     * @param aActivity
     */
    private fun autoLoginWithGoogle(aActivity: QWActivity) {
        // If initAuths reached this auth, it set this form as its listener, so the Google result
        // comes back through authLoginSuccess or authLoginFailure.
        val auth: KHAuth? = WSRBEU.shared().getAuth("auth.google")
        val plugin = Plugin.instance()!!
        plugin.authLogin(aActivity, auth)
        WSRBEU.shared().sendCustomEventStatistics("googlelogin")
    }

    /**
     * 初始化三方授权参数
     * @param aActivity
     * @param aListener
     */
    fun initAuths(aActivity: QWActivity?, aListener: KHAuthListener?) {
        if (aListener == null) {
            return
        }
        val instance = WSRBEU.shared()
        val authIds = instance.getAuthIds()

        val args: HashMap<String, Any?> = HashMap<String, Any?>()
        args["arg.fragment.activity"] = aActivity
        args["arg.activity"] = aActivity
        args["arg.context"] = aActivity
        // Each auth gets this listener before its init check, so an auth that is already
        // initialised is bound to this form too. The loop stops at the first init that returns
        // false, and later auths get neither listener nor init, yet the timer below still starts.
        for (authID in authIds) {
            val auth: KHAuth = instance.getAuth(authID)!!
            auth.setAuthListener(aListener)
            if (!auth.authInited()) {
                val result = auth.authInit(args)
                if (!result) {
                    break
                }
            }
        }
        // The task fires once after 2000 ms; mTimer keeps the Timer so that onStop can cancel it.
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                automaticLogin()
            }
        }
        val timer = Timer()
        mTimer = timer
        timer.schedule(timerTask, 2000)
    }

    /**
     * A form closed before the delay logs nobody in, and the timer's thread ends.
     */
    override fun onStop() {
        mTimer?.cancel()
        super.onStop()
    }

    //三方登录成功回调
    override fun authLoginSuccess(aAuth: KHAuth?) {
        val plugin = Plugin.instance()!!
        plugin.authLoginSuccess(activity, aAuth!!, true)
        val event = KGEvent(this, "event.platform.auth.automatic.login")
        event.put("arg.activity", activity)
        WSRBEU.shared().trigger(event)
    }

    //三方登录失败回调，保证游戏可以使用默认登录
    override fun authLoginFailure(aAuth: KHAuth?, aError: ZRError?) {
        // 登录失败则游客登录
        val plugin = Plugin.instance()!!
        // Any failed third-party login falls back to a guest login, and a yklogin statistic and a
        // youke automatic login event are sent.
        plugin.guestLogin(activity)
        WSRBEU.shared().sendCustomEventStatistics("yklogin")
        val authID = aAuth!!.authId()
        val event = KGEvent(this, "event.platform.youke.automatic.login")
        event.put("arg.activity", activity)
        WSRBEU.shared().trigger(event)
        // The auth id only picks the extra failure statistic; ids other than Facebook and Google
        // add none.
        if (authID == "auth.facebook") {
            WSRBEU.shared().sendCustomEventStatistics("fbloginfail")
        } else if (authID == "auth.google") {
            WSRBEU.shared().sendCustomEventStatistics("gploginfail")
        }
    }

    //三方登出成功回调
    override fun authLogoutSuccess(aAuth: KHAuth?) {
    }

    //三方登出失败回调
    override fun authLogoutFailure(aAuth: KHAuth?, aError: ZRError?) {
    }

    override fun authLoginCancelled(aAuth: KHAuth?) {
        try {
            // A cancelled login closes the activity rather than falling back to a guest login; an
            // exception from dismiss is only printed.
            activity.dismiss()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
