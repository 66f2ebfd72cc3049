/*
 * Bridges the Facebook SDK into the host framework reached through WSRBEU.shared(), acting as a
 * plugin, a login provider and an event listener. pluginInit reads required config values and
 * stops with false at the first missing one; otherwise it initializes the SDK, registers mShare as
 * the Facebook share handler and subscribes to events through init(). authInit and authLogin drive
 * LoginManager, whose results reach onSuccess, onCancel or onError through the CallbackManager
 * only when the host forwards activity results to pluginActivityResult. The user id, token and
 * email sit in mutable fields that login fills and authLogout empties, and eventTriggered logs
 * completed purchases to App Events.
 */
package com.brinorel.mdeivy.wsrbe.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.LoginStatusCallback
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.KHAuth
import com.brinorel.mdeivy.wsrbe.KHAuthListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.QDShareType
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import java.math.BigDecimal
import java.util.Currency
import java.util.HashMap
import java.util.Vector

class Plugin : YQConstants,
               LMPlugin,
               KHAuth,
               FacebookCallback<LoginResult>,
               KGEventListener
{
    companion object
    {
        // Key names looked up elsewhere as text, title, image, activity-type and model resources
        // or config values; the prefixes show their group.
        const val TEXT_SUCCESS                  = "mosdk_facebook_txt_success"
        const val TEXT_ERROR                    = "mosdk_facebook_txt_error"
        const val TEXT_CANCEL                   = "mosdk_facebook_txt_cancel"
        const val TEXT_INVITE_PB                = "mosdk_facebook_txt_invite_pb"
        const val TEXT_INVITE_DESC              = "mosdk_facebook_txt_invite_desc"
        const val TEXT_ACT_DESC_SHARE           = "mosdk_facebook_txt_act_desc_share"
        const val TEXT_ACT_DESC_INVITE          = "mosdk_facebook_txt_act_desc_invite"
        const val TEXT_ACT_DESC_LIKE          = "mosdk_facebook_txt_act_desc_like"

        const val TITLE_INVITE                  = "mosdk_facebook_t_invite"
        const val TITLE_INVITE_BTN              = "mosdk_facebook_t_invite_btn"
        const val TITLE_INVITE_NUM              = "mosdk_facebook_t_invite_num"
        const val TITLE_LIKE                    = "mosdk_facebook_t_like"
        const val TITLE_LIKE_REACHED            = "mosdk_facebook_t_like_reached"
        const val TITLE_LIKE_UNREACH            = "mosdk_facebook_t_like_unreach"
        const val TITLE_LIKE_REWARD             = "mosdk_facebook_t_like_reward"
        const val TITLE_Like_BTN                = "mosdk_model_like_buttonword"
        const val TITLE_SHARE                   = "mosdk_facebook_t_share"
        const val TITLE_SHARE_BTN               = "mosdk_facebook_t_share_btn"
        const val TITLE_ACT_DESC                = "mosdk_facebook_t_act_desc"

        const val mosdk_share_image_url = "mosdk_model_share_image"
        const val mosdk_like_image_url = "mosdk_model_like_image"
        const val mosdk_activity_type = "mosdk_activity_type"

        const val mosdk_model1_mark = "mosdk_model_model1_mark"
        const val mosdk_model1_title = "mosdk_model_model1_title"
        const val mosdk_model1_activity_describe = "mosdk_model_model1_describe"
        const val mosdk_model1_image_url = "mosdk_model_model1_image"
        const val mosdk_model1_activity_link  = "mosdk_model_model1_link"
        const val mosdk_model1_reward_btn_title  = "mosdk_model_model1_buttonword"
        const val mosdk_model1_activityId  = "mosdk_model_model1_activityId"

        const val mosdk_model2_title = "mosdk_model_model2_title"
        const val mosdk_model2_activity_describe = "mosdk_model_model2_describe"
        const val mosdk_model2_image_url = "mosdk_model_model2_image "
        const val mosdk_model2_activity_link  = "mosdk_model_model2_link"
        const val mosdk_model2_reward_btn_title  = "mosdk_model_model2_buttonword"
        const val mosdk_model2_activityId  = "mosdk_model_model2_activityId"

        const val mosdk_model3_title = "mosdk_model_model3_title"
        const val mosdk_model3_activity_describe = "mosdk_model_model3_describe"
        const val mosdk_model3_image_url = "mosdk_model_model3_image "
        const val mosdk_model3_activity_link  = "mosdk_model_model3_link"
        const val mosdk_model3_reward_btn_title  = "mosdk_model_model3_buttonword"
        const val mosdk_model3_activityId  = "mosdk_model_model3_activityId"

        // Holds the most recently constructed Plugin, assigned in the init block and never
        // cleared, including by pluginDestory.
        private var gInstance: Plugin? = null

        // Returns null until a Plugin has been constructed.
        @JvmStatic
        fun instance() : Plugin?
        {
            return gInstance
        }
    }

    // Becomes true only at the end of a fully successful pluginInit; eventTriggered ignores every
    // event while it is false.
    private var mInited: Boolean = false
    // appId, appName and appLink are assigned only after the SDK has been initialized with the
    // same values, so they stay null after a failed init.
    var appId: String? = null
        private set
    var appName: String? = null
        private set
    var appLink: String? = null
        private set

    // Default read permissions for authLogin, seeded with public_profile by the init block and
    // extended from config in pluginInit without duplicates.
    private val permissions: Vector<String>

    // Identity of the signed-in user: null before any login, filled by a successful login, and set
    // to empty strings by authLogout.
    private var mEmail: String? = null
    private var mId: String? = null
    private var mToken: String? = null
    private var mListener: KHAuthListener? = null
    private val mShare: Share
    // Created by authInit and dropped by pluginDestory; authInited reports whether it exists.
    private var mManager: CallbackManager? = null

    // Share texts and the invite message, all required non-empty config values copied in by
    // pluginInit.
    var shartTitle: String? = null
        private set
    var shartMessage: String? = null
        private set
    var shartImage: String? = null
        private set
    var shartURL: String? = null
        private set
    var inviteMessage: String? = null
        private set

    //region >>>>>> LMPlugin 接口实现

    override fun pluginId(): String
    {
        return "com.brinorel.mdeivy.wsrbe.facebook.Plugin"
    }

    override fun pluginName(): String
    {
        return "Facebook SDK"
    }

    override fun pluginVersion(): String
    {
        return "4.5.1"
    }

    override fun pluginInVersion(): String
    {
        return "1.0.10005"
    }

    override fun pluginInit(aContext: Context?): Boolean
    {
        // Idempotent once initialized; a context is required for SDK init, App Events activation
        // and the share setup.
        if (mInited) return true
        if (aContext == null) return false

        // 注册登录模块
        val wsrbeu = WSRBEU.shared()
        val pNoRequire = "N" == "Y"
        // Registering as a login provider must succeed before any config is read, or init fails.
        if (!pNoRequire && !wsrbeu.addAuth(this)) return false

        // 读取配置参数
        var pAppId: String? = wsrbeu.getValue("mosdk_facebook_app_id")
        // App id and app name are both mandatory; a missing or empty value aborts before the SDK
        // is touched.
        if (pAppId == null || pAppId.isEmpty()) return false
        var pAppName: String? = wsrbeu.getValue("mosdk_facebook_app_name")
        if (pAppName == null || pAppName.isEmpty()) return false

        var pValue: String? = wsrbeu.getValue("mosdk_facebook_permissions")
        if (pValue != null && !pValue.isEmpty())
        {
            // Splits on semicolons, skipping empty entries and entries already present; for
            // example "email;;public_profile" adds only "email", since public_profile is a
            // default.
            for (p: String in pValue.split(";"))
            {
                if (p.isEmpty()) continue
                if (!permissions.contains(p)) permissions.addElement(p)
            }
        }

        var pAppLink: String? = wsrbeu.getValue("mosdk_facebook_app_link")
        // Each remaining value is required in turn; the first null or empty one returns false and
        // leaves the earlier share fields already set.
        if (pAppLink == null || pAppLink.isEmpty()) return false
        pValue = wsrbeu.getValue("mosdk_facebook_share_title")
        if (pValue == null || pValue.isEmpty()) return false
        shartTitle = pValue
        pValue = wsrbeu.getValue("mosdk_facebook_share_msg")
        if (pValue == null || pValue.isEmpty()) return false
        shartMessage = pValue
        pValue = wsrbeu.getValue("mosdk_facebook_share_img")
        if (pValue == null || pValue.isEmpty()) return false
        shartImage = pValue
        pValue = wsrbeu.getValue("mosdk_facebook_share_url")
        if (pValue == null || pValue.isEmpty()) return false
        shartURL = pValue
        pValue = wsrbeu.getValue("mosdk_facebook_invite_msg")
        if (pValue == null || pValue.isEmpty()) return false
        inviteMessage = pValue

        // 初始化核心环境
        FacebookSdk.setApplicationId(pAppId)
        FacebookSdk.setApplicationName(pAppName)
        FacebookSdk.sdkInitialize(aContext)

        // init >>>> activateApp
        AppEventsLogger.activateApp(aContext.applicationContext as Application)

        appId = pAppId
        appName = pAppName
        appLink = pAppLink

        // 注册渠道分享
        val pArgs = HashMap<String, Any>()
        // The share helper receives the context under the same "arg." key convention used
        // elsewhere in this class.
        pArgs["arg.context"] = aContext
        if (!mShare.init(pArgs)) return false
        if (!wsrbeu.setShare(QDShareType.Facebook, mShare)) return false

        // Set only once share setup has succeeded, so a failed init runs again in full.
        mInited = true
        // init() adds this object as an event listener and always returns true.
        return init()
    }

    override fun pluginInactived(aContext: Context?): Boolean
    {
        return false
    }

    override fun pluginActived(aContext: Context?): Boolean
    {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?)
    {
        // 移除应用
        mShare.destroyApp()
    }

    override fun pluginDestory()
    {
        // Dropping the manager makes authInited return false until authInit runs again.
        if (mManager != null) mManager = null

        val wsrbeu = WSRBEU.shared()
        wsrbeu.removeAuth(this)
        wsrbeu.removeListener(this)
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aIntent: Intent?): Boolean
    {
        // 以下请求码不在此处理
        if (22136 == aRequestCode)
            return false

        if (38484 == aRequestCode || 4660 == aRequestCode)
            return false

        val pMgr = mManager
        // Both handlers get every other result, but when a manager exists its answer replaces the
        // share's; if the share returns true and the manager false, the method returns false.
        var handled = mShare.onActivityResult(aRequestCode, aResultCode, aIntent)
        if (pMgr != null) handled = pMgr.onActivityResult(aRequestCode, aResultCode, aIntent)
        return handled
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean
    {
        return false
    }

    //endregion <<<<<< LMPlugin 接口实现

    //region >>>>>> KHAuth 接口实现

    override fun authId(): String
    {
        return "auth.facebook"
    }

    override fun authName(): String
    {
        return "mosdk_facebook_str_title"
    }

    override fun authVersion(): String
    {
        return "1.0.10001"
    }

    override fun authIcon(aSize: KHAuth.SIZE?): String
    {
        // A null or unlisted size yields an empty resource name.
        return when (aSize)
        {
            KHAuth.SIZE.SMALL -> "mosdk_facebook_icon_48"
            KHAuth.SIZE.MIDDLE -> "mosdk_facebook_icon_96"
            KHAuth.SIZE.LARGE -> "mosdk_facebook_icon_120"
            else -> ""
        }
    }

    override fun authInit(aArgs: Map<String, Any>?): Boolean
    {
        // A null argument map fails before any manager is created.
        if (aArgs == null) return false

        // 初始化管理器
        val pCallbackManager = CallbackManager.Factory.create()
        mManager = pCallbackManager
        val pManager = LoginManager.getInstance()
        pManager.registerCallback(pCallbackManager, this)

        val pActivity = aArgs["arg.activity"]
        // Without an Activity the method returns false, yet mManager is already set, so authInited
        // still reports true.
        if (pActivity is Activity)
        {
            // 尝试获取登录状态
            pManager.retrieveLoginStatus(pActivity, object : LoginStatusCallback
            {
                override fun onError(aException: Exception?)
                {
                    return
                }

                // A stored, unexpired token counts as an automatic login; email is left empty
                // because the token carries none, and the listener, if set, is told of success.
                override fun onCompleted(aToken: AccessToken?)
                {
                    if (aToken != null && !aToken.isExpired)
                    {
                        mId = aToken.userId
                        mToken = aToken.token
                        mEmail = ""

                        mListener?.authLoginSuccess(this@Plugin)
                    }
                }

                override fun onFailure()
                {
                    return
                }
            })
            return true
        }
        return false
    }

    override fun authInited(): Boolean
    {
        return mManager != null
    }

    override fun authDestroy()
    {
    }

    override fun getAuthListener(): KHAuthListener?
    {
        return mListener
    }

    override fun setAuthListener(value: KHAuthListener?)
    {
        mListener = value
    }

    override fun authLogin(aArgs: Map<String, Any>?)
    {
        // 计算权限列表
        val pPermissions = Vector<String>()
        // With no listener the call returns at once and no login starts.
        val pListener = mListener ?: return
        var pValue: Any? = aArgs?.get("arg.activity")
        if (pValue is Activity)
        {
            val pActivity: Activity = pValue
            var pFlag = true
            // Permission rules: a missing arg.permissions uses the defaults; an Array contributes
            // its non-empty elements; any other type, or an array with only empty strings, is
            // rejected.
            pValue = if (aArgs != null) aArgs["arg.permissions"] else null
            if (pValue == null)
            {
                pPermissions.addAll(permissions)
            }
            else
            {
                pFlag = false
                if (pValue is Array<*>)
                {
                    // 顺序尝试合入
                    for (pItem in pValue)
                    {
                        // A non-String element throws ClassCastException here; arrayOf("",
                        // "email") yields ["email"], while arrayOf("") leaves the list empty and
                        // fails below.
                        val p = pItem as String // 元素假定为String
                        if (p.isEmpty()) continue
                        pPermissions.add(p)
                    }
                    if (!pPermissions.isEmpty()) pFlag = true
                }
            }
            if (!pFlag)
            {
                // 报告错误
                val pError = ZRError(ZRError.MOERROR_ARGS_ERROR, "Invalid permissions")
                pListener.authLoginFailure(this, pError)
                return
            }

            // 获取登录状态
            var pToken: AccessToken? = AccessToken.getCurrentAccessToken()
            if (pToken == null || pToken.isExpired)
            {
                LoginManager.getInstance().logInWithReadPermissions(pActivity, pPermissions)
            }
            else
            {
                mId = pToken.userId
                mToken = pToken.token
                mEmail = ""
                pListener.authLoginSuccess(this)
            }
        }
        else
        {
            // 报告错误
            val pError = ZRError(ZRError.MOERROR_ARGS_ERROR, "Invalid activity")
            pListener.authLoginFailure(this, pError)
        }
    }

    override fun authLogout()
    {
        LoginManager.getInstance().logOut()
        mId = ""
        mToken = ""
        mEmail = ""

        mListener?.authLogoutSuccess(this)
    }

    override fun authLogined(): Boolean
    {
        // Only a non-null, non-empty id counts as logged in, which excludes both the initial null
        // and the empty string set by logout.
        if (mId != null && !mId!!.isEmpty()) return true
        return false
    }

    override fun authUserId(): String
    {
        // Returns the id stored by a login or the empty string left by authLogout.
        return mId!!
    }

    override fun authUserToken(): String
    {
        return mToken!!
    }

    override fun authUserEmail(): String
    {
        return mEmail!!
    }


    // Called by LoginManager through the manager registered in authInit; with no listener the
    // result is dropped and the id is not stored.
    override fun onSuccess(aResult: LoginResult)
    {
        val pListener = mListener ?: return
        val pToken = aResult.accessToken
        mId = pToken.userId
        mToken = pToken.token
        mEmail = ""
        pListener.authLoginSuccess(this)
    }

    override fun onCancel()
    {
        val pListener = mListener ?: return
        pListener.authLoginCancelled(this)
    }

    override fun onError(aException: FacebookException)
    {
        // 获取相关错误
        val msg = aException.toString()
        val pListener = mListener ?: return
        val pError = ZRError(ZRError.MOERROR_INTERNAL_ERROR, msg)
        pListener.authLoginFailure(this, pError)
    }

    //endregion <<<<<< KHAuth 接口实现

    private fun init(): Boolean
    {
        // 绑定通知事件
        val wsrbeu = WSRBEU.shared()
        // Subscribing here, after share setup, means events are delivered only to a fully
        // initialized plugin.
        wsrbeu.addListener(this)

        return true
    }

    //region >>>>>> KGEventListener 接口实现

    override fun eventTriggered(aEvent: KGEvent?): Boolean
    {
        // Every path returns false, whether or not the event was handled.
        if (!mInited || aEvent == null) return false
        val eventName = aEvent.name
        if (eventName == null || eventName.isEmpty()) return false
        when (eventName)
        {
            "event.platform.billing.start" ->
            {
            }
            "event.platform.billing.end" ->
            {
                // 报告支付
                val pProductObj = aEvent.get("arg.product")
                // Logging requires both a BKProduct and a Context; if either argument is missing
                // or of another type, nothing is logged.
                if (pProductObj is BKProduct)
                {
                    val pContextObj = aEvent.get("arg.context")
                    if (pContextObj is Context)
                    {
                        var pCurrency: String
                        var pPrice: Float
                        val pProduct: BKProduct = pProductObj
                        val pType = pProduct.type
                        pCurrency = pProduct.currencyCode
                        pPrice = pProduct.getFloatP()
                        // Other types report the product's own currency and float price; type "e"
                        // multiplies the micro amount by the fixed factor and forces USD, so an
                        // amount of 1000 gives 32.0.
                        if ("e" == pType)
                        {
                            // 类型 e: 由 micro 金额换算, 以 USD 上报
                            pPrice = pProduct.pAmountMicros * 0.032f
                            pCurrency = "USD"
                        }

                        // Start App Events  --  log an app event
                        val pLogger = AppEventsLogger.newLogger(pContextObj)
                        // Currency.getInstance throws IllegalArgumentException when the code is
                        // not a known ISO 4217 currency.
                        pLogger.logPurchase(BigDecimal.valueOf(pPrice.toDouble()), Currency.getInstance(pCurrency))
                    }
                }
            }
        }
        return false
    }

    //endregion <<<<<< KGEventListener 接口实现

    init
    {
        // Publishes this object through instance(); construction order decides which Plugin that
        // accessor returns.
        gInstance = this

        // 初始化对象
        permissions = Vector()

        // 默认权限
        permissions.addElement("public_profile")

        // 初始化分享
        mShare = Share()
    }
}
