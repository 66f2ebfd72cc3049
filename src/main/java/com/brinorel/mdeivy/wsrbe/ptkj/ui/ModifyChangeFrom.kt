/*
 * Shows a full-screen form where the user types a new e-mail address twice, checks both entries,
 * and sends the address with the account name and verification code taken from the arguments. The
 * constructor sets up the back and close buttons by orientation, and it wires the inputs only when
 * an account name is present. A tap on the reset button runs changeEmail, which shows a message
 * for any failed check and otherwise calls sendChangeEmailRequest. The request callbacks re-enable
 * the button and either dismiss the activity on success or show the error text. loginUser is a
 * separate path that turns a JSON object with uid, account and token into a logged-in plugin user.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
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
import com.brinorel.mdeivy.wsrbe.ptkj.requests.ChangeEmailHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm
import org.json.JSONException
import org.json.JSONObject

/**
 * Sets a new e-mail address. Needs "arg.vc.code" as a String, because the cast throws when it is
 * absent or of another type. "arg.user.name" is the account sent with the request.
 */
class ModifyChangeFrom(
    aActivity: QWActivity,
    aArgs: HashMap<String, Any>
) : QYForm(aActivity), YQConstants {
    private val account: String?
    private val verifyCode: String
    private lateinit var newEmailEditText: EditText
    private lateinit var repeatEmailEditText: EditText
    private lateinit var resetBtn: Button


    init {
        getWindow()!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_change_password_layout)
        getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // canBack is read once here to set the back button's visibility, and onBackPressed checks
        // the activity again at the moment of the press.
        val canBack: Boolean = aActivity.canBack()
        verifyCode = aArgs.get("arg.vc.code") as String

        val back =
            findViewById<ImageButton?>(R.id.mosdk_id_back)
        back!!.setImageBitmap(
            DLImageTool.bitmapNamed(
                getContext(),
                "game_sdk_arrow_back"
            )
        )
        // INVISIBLE keeps the button's space in the layout, whereas GONE would collapse it.
        back.setVisibility(if (canBack) View.VISIBLE else View.INVISIBLE)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Portrait uses the right-hand close button, while landscape hides that button with GONE
        // and uses haiwan_close_button instead.
        if (isPORTRAIT) {
            val close =
                findViewById<ImageButton?>(R.id.hawai_form_right_close_button)
            close!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity!!.dismiss()
                }
            })
            close.setBackground(
                DLImageTool.drawableNamed(
                    getContext(),
                    "dl_v2_right_close_bg"
                )
            )
            close.setVisibility(View.VISIBLE)
        } else {
            val rightClose =
                findViewById<ImageButton?>(R.id.hawai_form_right_close_button)
            rightClose!!.setVisibility(View.GONE)

            val close =
                findViewById<ImageButton?>(R.id.haiwan_close_button)
            close!!.setBackground(
                DLImageTool.drawableNamed(
                    getContext(),
                    "dl_v2_close_bg"
                )
            )
            close.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity!!.dismiss()
                }
            })
        }

        // The inputs and reset button are wired only for a non-empty account. Otherwise the button
        // has no listener, so changeEmail and the unset lateinit fields are never reached.
        this.account = aArgs.get("arg.user.name") as String?
        if (account != null && !account.isEmpty()) {
            val password1Tip = findViewById<ImageView?>(R.id.haiwan_form_bind_password1_tip)
            password1Tip!!.setImageBitmap(
                DLImageTool.bitmapNamed(
                    getContext(),
                    "game_sdk_locker"
                )
            )
            val password2Tip = findViewById<ImageView?>(R.id.haiwan_form_bind_password2_tip)
            password2Tip!!.setImageBitmap(
                DLImageTool.bitmapNamed(
                    getContext(),
                    "game_sdk_locker"
                )
            )
            // These hard casts throw ClassCastException if the layout ids are not an EditText and
            // a Button.
            newEmailEditText = findViewById<View>(R.id.mosdk_pw_account) as EditText
            repeatEmailEditText = findViewById<View>(R.id.mosdk_pw_account_repeat) as EditText
            resetBtn = findViewById<View>(R.id.mosdk_reset_password_btn) as Button
            resetBtn.setBackground(
                DLImageTool.drawableNamed(
                    getContext(),
                    "dl_v2_button_bg_blue_small"
                )
            )
            resetBtn.setEnabled(true)
            resetBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    changeEmail()
                }
            })
        }
    }

    private fun changeEmail() {
        val email1 = newEmailEditText.getText().toString()
        val email2 = repeatEmailEditText.getText().toString()
        // If either entry fails validEmail, the generic message appears and no further checks run.
        if (!HWUtil.validEmail(email1) || !HWUtil.validEmail(email2)) {
            HWUtil.infoMessageBS(
                getContext(),
                "mosdk_str_reset_password_form_form_reset_title_in_change"
            )
        } else {
            if (!email1.isEmpty()) {
                // The first address's digest must also pass validPassword before the two entries
                // are compared.
                val digest = HWUtil.digest(email1)
                if (!HWUtil.validPassword(digest)) {
                    HWUtil.infoMessageBS(
                        getContext(),
                        "mosdk_str_reset_password_form_form_reset_title_in_change"
                    )
                    return
                }

                if (!email2.isEmpty()) {
                    if (email1 != email2) {
                        HWUtil.infoMessageBS(
                            getContext(),
                            "mosdk_str_reset_password_form_form_reset_title_noequal_change"
                        )
                        return
                    }

                    val newDigest = HWUtil.digest(email1)
                    if (!HWUtil.validPassword(newDigest)) {
                        // A failure at this second digest check shows the account-or-password
                        // error key instead of the generic one.
                        HWUtil.infoMessageBS(getContext(), "mosdk_str_i_acc_or_pwd_error")
                        return
                    }

                    sendChangeEmailRequest(email1)
                    // This return keeps a sent request from falling through to the
                    // focus-and-message tail below.
                    return
                }
            }

            // This tail is reached when either entry is empty after validation. It moves the focus
            // to the first field and shows the generic message.
            newEmailEditText.requestFocus()
            HWUtil.infoMessageBS(
                getContext(),
                "mosdk_str_reset_password_form_form_reset_title_in_change"
            )
        }
    }

    private fun sendChangeEmailRequest(email: String) {
        val httpRequest = ChangeEmailHttp(activity)
        httpRequest.setEventLister(object : KHBaseHttpInterface {
            // Success ignores aRet and aObj, shows a fixed "success" text, and dismisses the whole
            // activity rather than going back.
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                resetBtn.setEnabled(true)
                HWUtil.showMessage(getContext(), "", "success")
                activity!!.dismiss()
            }

            override fun onRequestError(errorcode: ZRError?) {
                resetBtn.setEnabled(true)
                // The !! on errorcode throws if the request reports an error with a null ZRError.
                HWUtil.showMessage(getContext(), "", errorcode!!.message)
            }
        })

        // Account, new e-mail and verification code are sent together.
        httpRequest.request(this.account, email, verifyCode)
    }

    private fun loginUser(jsonObject: JSONObject?) {
        val plugin: Plugin? =
            WSRBEU.shared()!!.getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin") as Plugin?

        val uid: String?
        val account: String?
        val access_token: String?
        try {
            // A missing "uid", "account" or "token" key throws a JSONException, which the empty
            // catch swallows. The method then ends with no message and no login.
            uid = jsonObject!!.getString("uid")
            account = jsonObject.getString("account")
            access_token = jsonObject.getString("token")

            // An unknown uid is refused once the count has reached usersLimit. For example, with a
            // limit of 3 and 3 stored users, a new uid clears the activity and opens
            // ChangeUserForm. A uid the plugin already holds always passes this check.
            if (!plugin!!.hasUser(uid) && (plugin.getUsersCount()
                        >= plugin.usersLimit)
            ) {
                HWUtil.errorMessageBS(
                    activity,
                    "mosdk_str_i_acc_num_limit"
                )
                activity!!.clear()
                activity!!.state(ChangeUserForm::class.java)

                return
            }

            val user =
                plugin.addUser(activity, uid, account, access_token, true, true, true)
            // A null result from addUser shows the internal-error message, and loginSuccess is
            // skipped.
            if (user == null) {
                HWUtil.errorMessageBS(
                    activity,
                    "mosdk_str_i_internal_error"
                )
                return
            }

            plugin.loginSuccess(activity, user)
        } catch (t: JSONException) {
        }
    }

    override fun onBackPressed() {
        // When the activity reports it cannot go back, the press is ignored. Otherwise back() is
        // called.
        if (false == activity!!.canBack()) {
            return
        }

        activity!!.back()
    }

    private fun onClose() {
        // Dismisses the whole activity, just as both close buttons do.
        activity!!.dismiss()
    }
}
