/*
 * Shows a form for getting and checking a verification code, by phone or by email as the passed
 * content type chooses. The send button checks the typed fields and asks the server for a code. On
 * success a daemon Timer posts "slot.appin.timer" once a second through WSRBEU, and because the
 * form is registered for that slot, each tick arrives at slotHandled and then onTimer, which
 * counts the button label down and frees the button at zero. The reset button checks the code with
 * the server and on success opens GetChangeSureForm for phone or ModifyChangeFrom for email.
 * onStop unregisters the slot and cancels the timer.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckEmailChangeVerificationCodeHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckPhoneChangeNumberForFindPasswordHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetEmailChangeVerificationCodeHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetPhoneChangeNumberForFindPasswordHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.util.Timer
import java.util.TimerTask

/**
 * aArgs must hold a FormContentType under "arg.content.type", because init casts that value to a
 * non-null type and a missing or different value makes the cast throw.
 */
internal class GetChangeCodeForm(aActivity: QWActivity, aArgs: HashMap<String, Any>) :
    QYForm(aActivity), YQConstants, MOSlotListener {
    private lateinit var mPhoneNumberView : RelativeLayout
    private lateinit var mEmailView: RelativeLayout
    private lateinit var mPhoneMenuButton: Button
    private lateinit var mEmailMenuButton: Button
    /**
     * Chooses which request path both the send and reset buttons take; a value that is neither
     * Phone nor Email makes both buttons do nothing.
     */
    private lateinit var mContentType: FormContentType
    /**
     * Null whenever no countdown is running; the send-code success handlers create it, and onStop
     * and the jump methods cancel it and clear it.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left on the send button. It starts at phoneCheckCodeCountTime and is set back to
     * that value each time the countdown ends.
     */
    private var mSeconds = 0
    private lateinit var getCheckNumberBtn: Button
    private lateinit var checkNumberEditText: EditText
    /**
     * Its label holds the chosen dial code, which is read back as the phoneCode argument of both
     * phone requests.
     */
    lateinit var phoneCodeBunnton: Button
    private lateinit var phoneEditText: EditText
    private lateinit var accountEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var resetPasswordBtn: Button
    /**
     * Each tick decrements first and then shows the value. With a count time of 60, ticks show 59
     * down to 1, and the 60th tick reaches 0, stops the timer, resets mSeconds to 60 and restores
     * the button title.
     */
    fun onTimer() {
        mSeconds--
        getCheckNumberBtn.text = HWUtil.getLocalizedString(context, "mosdk_str_join_form_form_btn_enter_s", mSeconds)
        // Tests below one rather than equal to zero, so a count that has gone negative also ends
        // the countdown.
        if (1 > mSeconds) {
            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }
            mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
            getCheckNumberBtn.text =HWUtil.getLocalizedString(context, "mosdk_str_join_form_send_phone_check_number_btn_title")
            getCheckNumberBtn.isEnabled = true
        }
    }

    override fun onStop() {
        // Unregistered before the timer is cancelled, so slot ticks no longer reach this form once
        // it stops.
        WSRBEU.shared().slotUnregister("slot.appin.timer")
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
        super.onStop()
    }

    /**
     * Checks run in this order: empty account, invalid account, empty phone. Only the account is
     * trimmed of leading and trailing characters at or below a space. The phone number is only
     * checked for emptiness here; its format is checked only in resetPasswordByPhone.
     */
    private fun getPhoneCheckNumber() {
        val ctx = context
        val acc: String = accountEditText.getText().toString().trim { it <= ' ' }
        val phoneNumber: String = phoneEditText.getText().toString()
        val phoneCode: String = phoneCodeBunnton.getText().toString()
        if (!acc.isEmpty()) {
            if (!HWUtil.validUser(acc)) {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            } else if (!phoneNumber.isEmpty()) {
                GetPhoneCheckCode(acc, phoneNumber, phoneCode)
            } else {
                phoneEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_phone_number_empty")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }

    private fun GetPhoneCheckCode(account: String, phoneNumber: String, phoneCode: String) {
        // Disabled while the request runs. onRequestError enables it again, and after success it
        // stays disabled until onTimer ends the countdown.
        getCheckNumberBtn.isEnabled = false
        val http = GetPhoneChangeNumberForFindPasswordHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                HWUtil.infoMessageBS(context, "mosdk_str_findpassword_form_get_verification_succdess_des")
                // A form already stopped (closed before the reply) starts no countdown.
                if (!isShowing) return
                // Both branches schedule the same task, which only posts the slot message, so
                // views are changed in onTimer through slotHandled and not in the task. When a
                // timer already exists, a further task is added to it instead of a new Timer being
                // made.
                if (null == mTimer) {
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    // The true argument makes the timer thread a daemon, so it does not keep the
                    // process alive. The first tick comes after 1000 ms and then repeats every
                    // 1000 ms.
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
                // Frees the send button so the user can ask again; the message shown is the one
                // carried by the returned error.
                getCheckNumberBtn.isEnabled = true
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        http.request(account, phoneNumber, phoneCode)
    }

    /**
     * Stricter than getPhoneCheckNumber: it also checks the phone format with validPhoneNumber and
     * the typed code with validCheckNumber. An invalid phone format shows a message without moving
     * focus.
     */
    private fun resetPasswordByPhone() {
        val ctx = context
        val acc: String = accountEditText.getText().toString().trim { it <= ' ' }
        val phoneNumber: String = phoneEditText.getText().toString()
        val phoneCode: String = phoneCodeBunnton.getText().toString()
        val checknumber: String = checkNumberEditText.getText().toString()
        if (!acc.isEmpty()) {
            if (HWUtil.validUser(acc)) {
                if (!phoneNumber.isEmpty()) {
                    if (HWUtil.validPhoneNumber(phoneNumber)) {
                        if (HWUtil.validCheckNumber(checknumber)) {
                            isPhoneCheckCodeValid(acc, phoneNumber, phoneCode, checknumber)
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
     * Returns nothing. The result of the check only arrives in the listener, which either moves on
     * to the next form or shows the error.
     */
    private fun isPhoneCheckCodeValid(
        account: String,
        phoneNumber: String,
        phoneCode: String,
        checknumber: String
    ) {
        // Disabled while the check runs, and enabled again in both callbacks. On success that
        // happens after the jump, on this form, which is kept for Back.
        resetPasswordBtn.isEnabled = false
        val http = CheckPhoneChangeNumberForFindPasswordHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                // Only the account name is passed on; the checked code and the phone number are
                // not given to the next form.
                jumpToChangePhoneForm(account)
                resetPasswordBtn.isEnabled = true
            }

            override fun onRequestError(errorcode: ZRError?) {
                HWUtil.showMessage(context, "", errorcode!!.message)
                resetPasswordBtn.isEnabled = true
            }
        })
        http.request(account, phoneNumber, phoneCode, checknumber)
    }

    /**
     * Stops the countdown and frees the send button before switching forms; this form is kept
     * for Back, where a new code can then be asked for. GetChangeSureForm receives the account
     * name and the Phone content type.
     */
    private fun jumpToChangePhoneForm(account: String) {
        if (null != mTimer) {
            mTimer!!.cancel()
            mTimer = null
        }
        // As on the countdown's last tick, the send button is free again.
        mSeconds = 1
        // With mSeconds at 1, onTimer decrements it to 0 and takes its end branch, which resets
        // mSeconds to the full count time, restores the title and enables the button.
        onTimer()
        val args = HashMap<String, Any>()
        args["arg.user.name"] = account
        args["arg.content.type"] = FormContentType.Phone
        activity.state(
        GetChangeSureForm::class.java ,args, true)
    }

    /**
     * Resets the send button the same way as jumpToChangePhoneForm. It then hands ModifyChangeFrom
     * the account, the checked code under "arg.vc.code" and the Email content type.
     */
    private fun jumpToChangeEmailForm(account: String,vcCode: String) {
        if (null != mTimer) {
            mTimer!!.cancel()
            mTimer = null
        }
        // As on the countdown's last tick, the send button is free again.
        mSeconds = 1
        onTimer()
        val args = HashMap<String, Any>()
        args["arg.user.name"] = account
        args["arg.vc.code"] = vcCode
        args["arg.content.type"] = FormContentType.Email
        activity.state(
        ModifyChangeFrom::class.java, args, true)
    }

    /**
     * Same check order as getPhoneCheckNumber. The email is only checked for emptiness.
     */
    private fun getEmailCheckNumber() {
        val ctx = context
        // Declared nullable, but toString and trim never give null here, so the later !! on acc
        // and email cannot throw.
        val acc: String? = accountEditText.getText().toString().trim { it <= ' ' }
        val email: String? = emailEditText.getText().toString()
        if (!acc!!.isEmpty()) {
            if (!HWUtil.validUser(acc)) {
                accountEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_invalid_acc")
            } else if (!email!!.isEmpty()) {
                GetEmailCheckCode(acc, email)
            } else {
                emailEditText.requestFocus()
                HWUtil.infoMessageBS(ctx, "mosdk_str_i_email_empty")
            }
        } else {
            accountEditText.requestFocus()
            HWUtil.infoMessageBS(ctx, "mosdk_str_i_acc_empty")
        }
    }

    /**
     * Email path. The button and countdown behave the same as in GetPhoneCheckCode.
     */
    private fun GetEmailCheckCode(account: String, email: String) {
        getCheckNumberBtn.isEnabled = false
        val http = GetEmailChangeVerificationCodeHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                HWUtil.infoMessageBS(context, "mosdk_str_findpassword_form_get_verification_succdess_des")
                // A form already stopped (closed before the reply) starts no countdown.
                if (!isShowing) return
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
                getCheckNumberBtn.isEnabled = true
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        // The email request carries no dial code; only the account and the address are sent.
        http.request(account, email)
    }

    /**
     * Checks run in this order: empty account, invalid account, empty email, code that fails
     * validCheckNumber. Focus moves to the first field that fails, and the email format itself is
     * never checked.
     */
    private fun resetPasswordByEmail() {
        val ctx = context
        val acc: String = accountEditText.getText().toString().trim { it <= ' ' }
        val email:String = emailEditText.getText().toString()
        val checknumber:String = checkNumberEditText.getText().toString()
        if (!acc.isEmpty()) {
            if (HWUtil.validUser(acc)) {
                if (!email.isEmpty()) {
                    if (HWUtil.validCheckNumber(checknumber)) {
                        isEamilCheckCodeValid(acc, email, checknumber)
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
     * The checked code is passed on to jumpToChangeEmailForm, so the next form gets the same
     * value the server accepted.
     */
    private fun isEamilCheckCodeValid(account: String, email: String, checknumber: String) {
        // Same button handling as isPhoneCheckCodeValid: disabled during the request and enabled
        // again in both callbacks.
        resetPasswordBtn.isEnabled = false
        val http = CheckEmailChangeVerificationCodeHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                jumpToChangeEmailForm(account, checknumber)
                resetPasswordBtn.isEnabled = true
            }

            override fun onRequestError(errorcode: ZRError?) {
                HWUtil.showMessage(context, "", errorcode!!.message)
               resetPasswordBtn.isEnabled = true
            }
        })
        http.request(account, email, checknumber)
    }

    init {
        val context: Context = context
        val window: Window = window!!

        window.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        // The content view must be set before any findViewById call below, or the lookups find no
        // views.
        setContentView(R.layout.haiwan_change_checkcode_form_layout)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Sets the first countdown's length; later countdowns get it from the reset in onTimer.
        mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
        mContentType = aArgs["arg.content.type"] as FormContentType
        mPhoneNumberView = findViewById<View>(R.id.haiwan_bind_form_phone_view) as RelativeLayout
        mEmailView = findViewById<View>(R.id.haiwan_bind_form_email_view) as RelativeLayout
        mPhoneMenuButton = findViewById<View>(R.id.haiwan_bind_form_phone_menu) as Button
        mEmailMenuButton = findViewById<View>(R.id.haiwan_bind_form_email_menu) as Button
        // Both tab buttons get empty click handlers, so for the life of the form the shown view is
        // fixed by the content type from the arguments.
        mPhoneMenuButton.setOnClickListener(View.OnClickListener { })
        mEmailMenuButton.setOnClickListener(View.OnClickListener { })

        // The active tab's text is blue and the other's black, and only the matching input view is
        // visible.
        if (mContentType === FormContentType.Phone) {
            mPhoneNumberView.visibility = View.VISIBLE
            mEmailView.visibility = View.GONE
            mPhoneMenuButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_blue_color
                )
            )
            mEmailMenuButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_black_color
                )
            )
        } else if (mContentType === FormContentType.Email) {
            mPhoneNumberView.visibility = View.GONE
            mEmailView.visibility = View.VISIBLE
            mPhoneMenuButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_black_color
                )
            )
            mEmailMenuButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_blue_color
                )
            )
        }

        (findViewById<View>(R.id.haiwan_form_bind_account_tip) as ImageView).setImageBitmap(
            DLImageTool.bitmapNamed(context, "game_sdk_aviator")
        )
        (findViewById<View>(R.id.haiwan_form_phone_tip) as ImageView).setImageBitmap(
            DLImageTool.bitmapNamed(context, "game_sdk_cell")
        )
        (findViewById<View>(R.id.haiwan_form_checkcode_tip) as ImageView).setImageBitmap(
            DLImageTool.bitmapNamed(context, "game_sdk_verify_code")
        )
        (findViewById<View>(R.id.haiwan_form_email_tip) as ImageView).setImageBitmap(
            DLImageTool.bitmapNamed(context, "game_sdk_mail")
        )

        //初始化数据
        emailEditText = findViewById<View>(R.id.mosdk_et_email) as EditText
        accountEditText = findViewById<View>(R.id.mosdk_et_account) as EditText
        phoneEditText = findViewById<View>(R.id.mosdk_et_phone_number) as EditText
        phoneCodeBunnton = findViewById<View>(R.id.mosdk_bind_form_phone_code_btn) as Button
        // This listener is replaced by the one set further down on the same button, because a View
        // keeps only its last click listener.
        phoneCodeBunnton.setOnClickListener { v -> DLPhoneCodePicker.shared().showPhoneCodeDialog(activity,  phoneCodeBunnton.getText().toString() ) { phone -> phoneCodeBunnton.setText(phone) } }
        checkNumberEditText = findViewById<View>(R.id.mosdk_et_phone_check_number) as EditText
        getCheckNumberBtn = findViewById<View>(R.id.mosdk_send_phone_check_number_btn) as Button
        // Sends the request for the current content type; validation failures show a message and
        // send nothing.
        getCheckNumberBtn.setOnClickListener { v ->
            if (mContentType === FormContentType.Phone) {
                getPhoneCheckNumber()
            } else if (mContentType === FormContentType.Email) {
                getEmailCheckNumber()
            }
        }
        // 设置按钮
        val aBackBtn: ImageButton = findViewById<View>(R.id.mosdk_id_back) as ImageButton
        aBackBtn.setImageBitmap(DLImageTool.bitmapNamed(context,"game_sdk_arrow_back"))
        // Back goes through onBackPressed, which hands it to the activity.
        aBackBtn.setOnClickListener { aView -> onBackPressed() }

        // Portrait shows the right-hand close button. Otherwise that button is hidden and
        // haiwan_close_button is used instead. Both close buttons dismiss the whole activity, not
        // just this form.
        if (isPORTRAIT){
            val aCloseBtn: ImageButton =
                findViewById<View>(R.id.hawai_form_right_close_button) as ImageButton
            aCloseBtn.setOnClickListener { aView -> activity.dismiss() }
            aCloseBtn.setBackground(DLImageTool.drawableNamed(context,"dl_v2_right_close_bg"))
            aCloseBtn.visibility = View.VISIBLE
        }else{
            findViewById<View>(R.id.hawai_form_right_close_button).visibility = View.GONE
            val aCloseBtn: ImageButton =
                findViewById<View>(R.id.haiwan_close_button) as ImageButton
            aCloseBtn.setBackground(DLImageTool.drawableNamed(context,"dl_v2_close_bg"))
            aCloseBtn.setOnClickListener { aView -> activity.dismiss()  }
        }


        // This is the listener that stays in effect: the picker opens with the current dial code,
        // and the chosen value is written back to the button label.
        phoneCodeBunnton.setOnClickListener { aView ->
            DLPhoneCodePicker.shared().showPhoneCodeDialog(activity,  phoneCodeBunnton.getText().toString()) { phone ->
                phoneCodeBunnton.setText(phone.toString())
            }
        }


        val resetBtn: Button = findViewById<View>(R.id.mosdk_id_join) as Button
        resetBtn.setBackground(DLImageTool.drawableNamed(context,"dl_v2_button_bg_blue_small"))
        // Runs the check path for the current content type; the button is stored in
        // resetPasswordBtn so the check requests can disable and enable it.
        resetBtn.setOnClickListener { v ->
            if (mContentType === FormContentType.Phone) {
                resetPasswordByPhone()
            } else if (mContentType === FormContentType.Email) {
                resetPasswordByEmail()
            }
        }
        this.resetPasswordBtn = resetBtn
        // Registered last, once every view the tick handler touches has been found. It is
        // unregistered in onStop.
        WSRBEU.shared().slotRegister("slot.appin.timer", this)
    }

    override fun onBackPressed() {
        activity.back()
    }

    override fun slotHandled(aId: String, aArgs: Map<String, Any?>?) {
        // Only the timer slot is handled, and other ids are ignored. Each message moves the
        // countdown by one, so the countdown's speed depends on how many ticks arrive.
        if ("slot.appin.timer" == aId) {
            onTimer()
        }
    }
}
