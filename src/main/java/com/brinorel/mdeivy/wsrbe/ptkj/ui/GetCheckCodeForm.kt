/*
 * Runs a password-recovery form: the user enters an account plus either a phone number with a
 * dialling code or an email, asks for a verification code, then submits that code to open the
 * password-change form. Two menu buttons switch mContentType, and both the send button and the
 * reset button read it to choose the phone or the email request. After a code is sent, a daemon
 * Timer posts "slot.appin.timer" through WSRBEU once a second, and slotHandled routes each tick to
 * onTimer, which counts mSeconds down on the send button. The slot is registered at the end of
 * init and unregistered, with the timer cancelled, in onStop.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHBaseHttpInterface
import com.brinorel.mdeivy.wsrbe.MOSlotListener
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.DLPhoneCodePicker
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckEmailVerificationCodeHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckPhoneCheckNumberForFindPasswordHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetEmailVerificationCodeHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetPhoneCheckNumberForFindPasswordHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.util.Timer
import java.util.TimerTask

/**
 * aArgs must map "arg.content.type" to a FormContentType, because init casts it without a check.
 * The form also registers itself as the MOSlotListener that receives its own countdown ticks.
 */
class GetCheckCodeForm(aActivity: QWActivity, aArgs: HashMap<String, Any>) : QYForm(aActivity), YQConstants, MOSlotListener {
    /**
     * Chooses which request the send and reset buttons make. It starts from aArgs and changes only
     * through the two menu buttons.
     */
    private var mContentType = FormContentType.Phone
    /**
     * Seconds left on the resend countdown. It is seeded from phoneCheckCodeCountTime and reset to
     * that value once it drops below 1.
     */
    private var mSeconds = 0
    /**
     * Null while no countdown runs. It is created on the first successful send and cancelled and
     * cleared when the countdown ends or the form stops.
     */
    private var mTimer: Timer? = null

    private var mPhoneNumberView: RelativeLayout
    private var mEmailView: RelativeLayout
    private var mPhoneMenuButton: Button
    private var mEmailMenuButton: Button
    private lateinit var emailEditText: EditText
    private lateinit var accountEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var phoneCodeBunnton: Button
    private lateinit var checkNumberEditText: EditText
    private lateinit var getCheckNumberBtn: Button
    private lateinit var resetPasswordBtn: Button


    init {
        val ctx = context
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_get_checkcode_form_layout)

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Seeding here means the first tick after a send shows one less than the configured count.
        mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
        // Throws if the key is missing or holds a value of another type.
        mContentType = aArgs["arg.content.type"] as FormContentType
        mPhoneNumberView = findViewById(R.id.haiwan_bind_form_phone_view)
        mEmailView = findViewById(R.id.haiwan_bind_form_email_view)
        mPhoneMenuButton = findViewById(R.id.haiwan_bind_form_phone_menu)
        mEmailMenuButton = findViewById(R.id.haiwan_bind_form_email_menu)

        // Switching tabs only swaps the visible panel, the highlight colours and mContentType.
        // Text already typed and any running countdown are kept, because both modes share one send
        // button and one code field.
        mPhoneMenuButton.setOnClickListener {
            mPhoneNumberView.visibility = View.VISIBLE
            mEmailView.visibility = View.GONE
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_blue_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_view_bg_color))
            mContentType = FormContentType.Phone
        }

        mEmailMenuButton.setOnClickListener {
            mPhoneNumberView.visibility = View.GONE
            mEmailView.visibility = View.VISIBLE
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_view_bg_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_blue_color))
            mContentType = FormContentType.Email
        }

        // Sets the starting panel to match aArgs, using the same visibility and colour pairs as
        // the menu listeners above.
        if (mContentType == FormContentType.Phone) {
            mPhoneNumberView.visibility = View.VISIBLE
            mEmailView.visibility = View.GONE
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_blue_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_view_bg_color))
        } else if (mContentType == FormContentType.Email) {
            mPhoneNumberView.visibility = View.GONE
            mEmailView.visibility = View.VISIBLE
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_view_bg_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(ctx, R.color.haiwan_title_blue_color))
        }


        // One ImageView variable is reused to load each tip icon by its resource name.
        var view = findViewById<ImageView>(R.id.haiwan_form_bind_account_tip)
        view.setImageBitmap(DLImageTool.bitmapNamed(ctx, "game_sdk_aviator"))

        view = findViewById(R.id.haiwan_form_phone_tip)
        view.setImageBitmap(DLImageTool.bitmapNamed(ctx, "game_sdk_cell"))

        view = findViewById(R.id.haiwan_form_checkcode_tip)
        view.setImageBitmap(DLImageTool.bitmapNamed(ctx, "game_sdk_verify_code"))

        view = findViewById(R.id.haiwan_form_email_tip)
        view.setImageBitmap(DLImageTool.bitmapNamed(ctx, "game_sdk_mail"))

        emailEditText =  findViewById(R.id.mosdk_et_email)
        accountEditText = findViewById(R.id.mosdk_et_account)
        phoneEditText = findViewById(R.id.mosdk_et_phone_number)
        phoneCodeBunnton = findViewById(R.id.mosdk_bind_form_phone_code_btn)
        // The picker receives the button's current text as the current selection and writes the
        // chosen code back into the button. That text is later read as phoneCode for the phone
        // requests.
        phoneCodeBunnton!!.setOnClickListener {
            DLPhoneCodePicker.shared()!!.showPhoneCodeDialog(activity, phoneCodeBunnton!!.text.toString(),
                    {code -> phoneCodeBunnton!!.setText(code) }
            )
        }

        checkNumberEditText = findViewById(R.id.mosdk_et_phone_check_number)
        getCheckNumberBtn = findViewById(R.id.mosdk_send_phone_check_number_btn)
        // Dispatches on mContentType at click time, so the currently visible tab decides which
        // code is requested.
        getCheckNumberBtn.setOnClickListener {
            if (mContentType == FormContentType.Phone) {
                getPhoneCheckNumber()
            } else if (mContentType == FormContentType.Email) {
                getEmailCheckNumber()
            }
        }

        var button = findViewById<ImageButton>(R.id.mosdk_id_back)
        button!!.setImageBitmap(DLImageTool.bitmapNamed(ctx, "game_sdk_arrow_back"))
        button.setOnClickListener(View.OnClickListener { onBackPressed() })

        // In portrait the right-hand close button is shown. In landscape it is hidden and
        // haiwan_close_button is used instead. Either one dismisses the whole activity, while the
        // back button only steps back.
        if (isPORTRAIT) {
            button = findViewById(R.id.hawai_form_right_close_button)
            button!!.setOnClickListener { activity!!.dismiss() }
            button.background = DLImageTool.drawableNamed(ctx, "dl_v2_right_close_bg")
            button.visibility = View.VISIBLE
        } else {
            button = findViewById(R.id.hawai_form_right_close_button)
            button!!.visibility = View.GONE
            button = findViewById(R.id.haiwan_close_button)
            button!!.background = DLImageTool.drawableNamed(ctx, "dl_v2_close_bg")
            button.setOnClickListener { activity!!.dismiss() }
        }

        // A view holds one click listener, so this replaces the listener set on the same button
        // above. This version stores code.toString() as the button text.
        phoneCodeBunnton.setOnClickListener {
            DLPhoneCodePicker.shared()!!.showPhoneCodeDialog(activity, phoneCodeBunnton!!.text.toString(),
                    { code -> phoneCodeBunnton!!.text = code.toString() }
            )
        }

        resetPasswordBtn = findViewById(R.id.mosdk_id_join)
        resetPasswordBtn!!.background = DLImageTool.drawableNamed(ctx, "dl_v2_button_bg_blue_small")
        // Dispatches on mContentType, so the visible tab decides which check runs.
        resetPasswordBtn!!.setOnClickListener {
            if (mContentType == FormContentType.Phone) {
                resetPasswordByPhone()
            } else if (mContentType == FormContentType.Email) {
                resetPasswordByEmail()
            }
        }

        // Must stay paired with slotUnregister in onStop, or ticks could reach the form after it
        // stops.
        WSRBEU.shared().slotRegister("slot.appin.timer", this)
    }

    /**
     * Unregistering first stops slot delivery to this form before the timer is cancelled.
     * Cancelling the timer also ends its daemon thread.
     */
    override fun onStop() {
        WSRBEU.shared().slotUnregister("slot.appin.timer")
        if (null != mTimer) {
            mTimer!!.cancel()
            mTimer = null
        }
        super.onStop()
    }

    /**
     * Steps back through the hosting activity instead of dismissing the form.
     */
    override fun onBackPressed() {
        activity!!.back()
    }

    /**
     * Ignores every slot id except the countdown tick.
     */
    override fun slotHandled(aId: String, aArgs: Map<String, Any?>?) {
        if (aId == "slot.appin.timer") {
            onTimer()
        }
    }

    // Counts the resend button down once per tick and restores it when the time is up.
    fun onTimer() {
        // Example with a count time of 60: the first tick shows 59, and so on down to the tick
        // that sets mSeconds to 0. That tick briefly writes 0, then 1 > 0 holds, so the timer is
        // cancelled, mSeconds goes back to 60, the original title returns and the button is
        // re-enabled after being disabled by the send.
        --mSeconds
        getCheckNumberBtn.text = HWUtil.getLocalizedString(context, "mosdk_str_join_form_form_btn_enter_s", mSeconds)
        if (1 > mSeconds) {
            if (null != mTimer) {
                mTimer!!.cancel()
                mTimer = null
            }

            mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
            getCheckNumberBtn.text = HWUtil.getLocalizedString(context, "mosdk_str_join_form_send_phone_check_number_btn_title")
            getCheckNumberBtn.isEnabled = true
        }
    }

    /**
     * Checks run in order and stop at the first failure, focusing the failing field and showing a
     * message. The account is trimmed of characters up to and including space, then must be
     * non-empty and pass validUser. Here the phone number is only checked for emptiness.
     */
    private fun getPhoneCheckNumber() {
        val ctx = context
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val phoneNumber = phoneEditText.text.toString()
        val phoneCode = phoneCodeBunnton!!.text.toString()
        if (!account.isEmpty()) {
            if (HWUtil.validUser(account)) {
                if (!phoneNumber.isEmpty()) {
                    GetPhoneCheckCode(account, phoneNumber, phoneCode)
                } else {
                    phoneEditText.requestFocus()
                    HWUtil.infoMessageBS(ctx, "mosdk_str_i_phone_number_empty")
                }
            } else {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }

    /**
     * Disables the send button while the request runs. It comes back on either from the error
     * callback or when onTimer finishes the countdown.
     */
    private fun GetPhoneCheckCode(account: String, phoneNumber: String, phoneCode: String){
        getCheckNumberBtn!!.isEnabled = false
        val request = GetPhoneCheckNumberForFindPasswordHttp(activity)
        request.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                HWUtil.infoMessageBS(context, "mosdk_str_findpassword_form_get_verification_succdess_des")

                // On success, ticks start after 1000 ms and repeat every 1000 ms. Timer(true) runs
                // them on a daemon thread. If a timer already exists, the new task is scheduled on
                // that same timer.
                if (null == mTimer) {
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer = Timer(true)
                    mTimer!!.schedule(task, 1000, 1000)
                } else {
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            // Re-enables the send button so the user can retry. errorcode is force-unwrapped, so a
            // null error throws here.
            override fun onRequestError(errorcode: ZRError?) {
                getCheckNumberBtn!!.isEnabled = true
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        request.request(account, phoneNumber, phoneCode)
    }

    /**
     * Applies the same account checks as getPhoneCheckNumber, then also requires validPhoneNumber
     * and validCheckNumber. An invalid phone number shows a message but does not move focus.
     */
    private fun resetPasswordByPhone() {
        val ctx = context
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val phoneNumber = phoneEditText.text.toString()
        val phoneCode = phoneCodeBunnton!!.text.toString()
        val checknumber = checkNumberEditText.text.toString()
        if (!account.isEmpty()) {
            if (HWUtil.validUser(account)) {
                if (!phoneNumber.isEmpty()) {
                    if (HWUtil.validPhoneNumber(phoneNumber)) {
                        if (HWUtil.validCheckNumber(checknumber)) {
                            isPhoneCheckCodeValid(account, phoneNumber, phoneCode, checknumber)
                        } else {
                            checkNumberEditText.requestFocus()
                            HWUtil.infoMessageBS(ctx, "mosdk_str_i_checknumber_empty")
                        }
                    } else {
                        HWUtil.infoMessageBS(ctx, "mosdk_str_i_phone_number_invalid")
                    }
                } else {
                    phoneEditText.requestFocus()
                    HWUtil.infoMessageBS(ctx, "mosdk_str_i_phone_number_empty")
                }
            } else {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }

    /**
     * The reset button stays disabled until either callback answers. On success the form jumps to
     * the password-change form before re-enabling the button.
     */
    private fun isPhoneCheckCodeValid(account: String, phoneNumber: String, phoneCode: String, checknumber: String) {
        resetPasswordBtn!!.isEnabled = false
        val request = CheckPhoneCheckNumberForFindPasswordHttp(activity)
        request.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                jumpToResetPasswordForm(account)
                resetPasswordBtn!!.isEnabled = true
            }

            override fun onRequestError(errorcode: ZRError?) {
                HWUtil.showMessage(context, "", errorcode!!.message)
                resetPasswordBtn!!.isEnabled = true
            }
        })
        request!!.request(account, phoneNumber, phoneCode, checknumber)
    }

    /**
     * Passes the account under "arg.user.name" to ModifyPasswordFrom through the activity's state
     * call.
     */
    private fun jumpToResetPasswordForm(account: String) {
        val argument = HashMap<String, Any>()
        argument["arg.user.name"] = account
        activity!!.state(ModifyPasswordFrom::class.java, argument, true)
    }

    /**
     * Same order as the phone path: trimmed account non-empty, then validUser, then the email must
     * be non-empty. The email format is not checked here.
     */
    private fun getEmailCheckNumber() {
        val ctx = context
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val email = emailEditText.text.toString()
        if (!account.isEmpty()) {
            if (HWUtil.validUser(account)) {
                if (!email.isEmpty()) {
                    GetEmailCheckCode(account, email)
                } else {
                    emailEditText.requestFocus()
                    HWUtil.infoMessageBS(ctx, "mosdk_str_i_email_empty")
                }
            } else {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }

    /**
     * Mirrors GetPhoneCheckCode: it disables the send button, starts the same one-second slot
     * ticks on success and re-enables the button on error.
     */
    private fun GetEmailCheckCode(account: String, email: String) {
        getCheckNumberBtn!!.isEnabled = false
        val request = GetEmailVerificationCodeHttp(activity)
        request.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                HWUtil.infoMessageBS(context, "mosdk_str_findpassword_form_get_verification_succdess_des")

                if (null == mTimer) {
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer = Timer(true)
                    mTimer!!.schedule(task, 1000, 1000)
                } else {
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            override fun onRequestError(errorcode: ZRError?) {
                getCheckNumberBtn!!.isEnabled = true
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        // Sends only the account and the email. The dialling code is not part of this request.
        request.request(account, email)
    }

    /**
     * Same account and email checks as getEmailCheckNumber, plus validCheckNumber on the entered
     * code before it is sent for checking.
     */
    private fun resetPasswordByEmail() {
        val ctx = context
        val account = accountEditText.text.toString().trim { it <= ' ' }
        val email = emailEditText.text.toString()
        val checknumber = checkNumberEditText.text.toString()
        if (!account.isEmpty()) {
            if (HWUtil.validUser(account)) {
                if (!email.isEmpty()) {
                    if (HWUtil.validCheckNumber(checknumber)) {
                        isEamilCheckCodeValid(account, email, checknumber)
                    } else {
                        checkNumberEditText.requestFocus()
                        HWUtil.infoMessageBS(ctx, "mosdk_str_i_checknumber_empty")
                    }
                } else {
                    emailEditText.requestFocus()
                    HWUtil.infoMessageBS(ctx, "mosdk_str_i_email_empty")
                }
            } else {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }
    /**
     * The request carries only the account and the entered code. The button handling and the jump
     * on success follow isPhoneCheckCodeValid.
     */
    private fun isEamilCheckCodeValid(account: String, email: String, checknumber: String) {
        resetPasswordBtn!!.isEnabled = false
        val request = CheckEmailVerificationCodeHttp(activity)
        request.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                jumpToResetPasswordForm(account)
                resetPasswordBtn!!.isEnabled = true
            }

            override fun onRequestError(errorcode: ZRError?) {
                HWUtil.showMessage(context, "", errorcode!!.message)
                resetPasswordBtn!!.isEnabled = true
            }
        })
        request!!.request(account, checknumber)
    }

}
