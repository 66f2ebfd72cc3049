/*
 * Shows a full-screen form where a user with a known account name enters a new password twice, and
 * once the entries pass the checks, sends the digested password with that name in a reset request.
 * Control runs from the reset button to resetPW, which validates the entries. It then goes to
 * sendResetPwRequest, whose callback re-enables the button and passes the response to loginUser,
 * which adds the returned user to the plugin and logs it in. The back and close buttons are set up
 * from the screen orientation and from whether the activity can go back.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHBaseHttpInterface
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.ptkj.requests.RestPasswordHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import org.json.JSONException
import org.json.JSONObject

/**
 * The text fields and reset button are assigned only when the account name from aArgs is
 * non-empty, and only then is the click path into resetPW wired.
 */
class ModifyPasswordFrom(
        aActivity: QWActivity,
        aArgs: HashMap<String, Any>
) : QYForm(aActivity), YQConstants {

    private lateinit var pwEditText: EditText
    private lateinit var repeatPwEditText: EditText
    private lateinit var resetBtn: Button
    private val account: String?

    init {
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_modify_password_layout)
        this.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        // This is read once here, so the back arrow's visibility does not follow later results of
        // canBack().
        val canBack = aActivity.canBack()

        findViewById<ImageButton>(R.id.mosdk_id_back).run {
            setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_arrow_back"))
            visibility = if (canBack) View.VISIBLE else View.INVISIBLE
            setOnClickListener { onBackPressed() }
        }

        // Portrait shows the right-side close button. Landscape removes it with GONE and uses the
        // other close button instead.
        if (isPORTRAIT) {
            findViewById<ImageButton>(R.id.hawai_form_right_close_button).run {
                setOnClickListener { activity.dismiss() }
                background = DLImageTool.drawableNamed(context, "dl_v2_right_close_bg")
                visibility = View.VISIBLE
            }
        } else {
            findViewById<ImageButton>(R.id.hawai_form_right_close_button).setVisibility(View.GONE)
            findViewById<ImageButton>(R.id.haiwan_close_button).run {
                background = DLImageTool.drawableNamed(context, "dl_v2_close_bg")
                setOnClickListener { activity.dismiss() }
            }
        }

        // A missing entry gives null, while a present non-String value throws ClassCastException
        // on this cast.
        account = aArgs["arg.user.name"] as String?

        if (account != null && !account.isEmpty()) {
            findViewById<ImageView>(R.id.haiwan_form_bind_password1_tip).setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
            findViewById<ImageView>(R.id.haiwan_form_bind_password2_tip).setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
            pwEditText = findViewById(R.id.mosdk_pw_account)
            repeatPwEditText = findViewById(R.id.mosdk_pw_account_repeat)
            resetBtn = findViewById(R.id.mosdk_reset_password_btn)

            resetBtn.run {
                background = DLImageTool.drawableNamed(context, "dl_v2_button_bg_blue_small")
                isEnabled = true
                setOnClickListener { resetPW() }
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a message: first field empty
     * (focused), invalid digest of the first entry, second field empty (focused), entries differ.
     * For example, "abc1" and "abc2" end with the mismatch message and send nothing. Only the
     * digest is sent, not the typed text.
     */
    private fun resetPW() {

        val pw = pwEditText.text.toString()
        val pw2 = repeatPwEditText.text.toString()

        if (pw.isNotEmpty()) {
            val digestPassword = HWUtil.digest(pw)
            if (!HWUtil.validPassword(digestPassword)) {
                HWUtil.infoMessageBS(context, "mosdk_str_i_acc_or_pwd_error")
                return
            }

            if (pw2.isNotEmpty()) {
                if (pw != pw2) {
                    HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_n_match")
                    return
                }

                val password = HWUtil.digest(pw)
                if (!HWUtil.validPassword(password)) {
                    HWUtil.infoMessageBS(context, "mosdk_str_i_acc_or_pwd_error")
                    return
                }

                sendResetPwRequest(digestPassword)
            } else {
                repeatPwEditText.requestFocus()
                HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_empty")
            }
        } else {
            pwEditText.requestFocus()
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd_empty")
        }

    }

    /**
     * The listener is registered before request() is called. Both callbacks re-enable resetBtn.
     * Success shows a confirmation and passes the response to loginUser, while failure shows the
     * error's message.
     */
    private fun sendResetPwRequest(pw: String) {

        RestPasswordHttp(activity)
                .run {
                    setEventLister(object : KHBaseHttpInterface {
                        override fun onRequestFinish(aRet: Int, aObj: Any?) {
                            resetBtn.isEnabled = true
                            HWUtil.infoMessageBS(this@ModifyPasswordFrom.context, "mosdk_str_reset_password_form_form_tip_for_reset_password_success")
                            loginUser(aObj as JSONObject?)
                        }

                        override fun onRequestError(zrError: ZRError?) {
                            resetBtn.isEnabled = true
                            HWUtil.showMessage(this@ModifyPasswordFrom.context, "", zrError!!.message)
                        }
                    })

                    request(this@ModifyPasswordFrom.account, pw)
                }

    }

    /**
     * Reads uid, account and token from the response and registers that user with the plugin
     * looked up by class name. A uid the plugin already holds skips the limit check. A new uid is
     * refused when usersCount has reached usersLimit (for example 5 of 5), and the form then moves
     * to ChangeUserForm. A missing key raises JSONException, which is caught and ends the method.
     */
    private fun loginUser(jsonObject: JSONObject?) {

        val plugin = WSRBEU.shared().getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin") as Plugin?
        try {
            val uid = jsonObject!!.getString("uid")
            val userAccount = jsonObject.getString("account")
            val token = jsonObject.getString("token")

            if (!plugin!!.hasUser(uid)) {

                if (plugin.usersCount >= plugin.usersLimit) {
                    HWUtil.errorMessageBS(activity, "mosdk_str_i_acc_num_limit")
                    activity.clear()
                    activity.state(ChangeUserForm::class.java)
                    return
                }
            }

            // A null result from addUser is reported as an internal error; otherwise the user goes
            // to loginSuccess.
            val userAdd = plugin.addUser(activity, uid, userAccount, token, true, true, true)

            if (userAdd != null) {
                plugin.loginSuccess(activity, userAdd)
                return
            } else {
                HWUtil.errorMessageBS(activity, "mosdk_str_i_internal_error")
                return
            }
        } catch (e: JSONException) {
        }

    }

    /**
     * A back request is ignored when the activity reports it cannot go back.
     */
    override fun onBackPressed() {

        if (!activity.canBack()) {
            return
        }

        activity.back()
    }

    private fun onClose() {
        activity.dismiss()
    }
}
