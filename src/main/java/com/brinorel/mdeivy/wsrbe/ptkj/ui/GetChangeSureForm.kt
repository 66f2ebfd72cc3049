/*
 * Lets a user confirm an account change with a verification code sent either to a phone number or
 * to an email address. The constructor reads the account name and a FormContentType from the
 * argument map, shows the matching input section, and wires the send-code and submit buttons to
 * the phone or email path for that type. A successful send disables the send button and starts a
 * daemon Timer whose tasks post "slot.appin.timer1" through WSRBEU; the form registers for that
 * slot at the end of construction, and slotHandled turns each tick into an onTimer countdown step.
 * onStop unregisters the slot and cancels the timer. A confirmed phone code dismisses the whole
 * activity, while a confirmed email code moves on to ModifyPasswordFrom.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.app.Activity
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
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckPhoneChangeNumberForSurePasswordHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetEmailVerificationCodeHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetPhoneChangeNumberForSurePasswordHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class GetChangeSureForm(aActivity: QWActivity, aArgs: HashMap<String, Any>) : QYForm(aActivity),
    YQConstants, MOSlotListener {

    /**
     * Its text is the dialing code chosen through DLPhoneCodePicker, and that text is sent as the
     * phoneCode argument of the phone requests.
     */
    internal lateinit var phoneCodeBunnton: Button
    private var mAccount = ""
    /**
     * Seconds left in the send-code countdown; it starts at phoneCheckCodeCountTime and is reset
     * to that value when it drops below 1.
     */
    private var mSeconds = 0
    /**
     * Null whenever no countdown is running; the send callbacks set it, and onTimer and onStop
     * cancel and clear it.
     */
    private var mTimer: Timer? = null
    /**
     * If the type is neither Phone nor Email, no section visibility is changed and the send and
     * submit buttons do nothing.
     */
    private var mContentType: FormContentType? = null

    private var accountEditText: EditText? = null
    private var phoneEditText: EditText? = null
    private var emailEditText: EditText? = null
    private var checkNumberEditText: EditText? = null

    private var mPhoneNumberView: RelativeLayout? = null
    private var mPhoneMenuButton: Button? = null
    private var mEmailView: RelativeLayout? = null
    private var mEmailMenuButton: Button? = null
    private var getCheckNumberBtn: Button? = null

    private var resetPasswordBtn: Button? = null

    /**
     * Unregistering the tick slot and cancelling the timer here means a closed form gets no more
     * countdown updates.
     */
    protected override fun onStop() {
        WSRBEU.shared().slotUnregister("slot.appin.timer1")
        mTimer?.let {
            it.cancel()
            mTimer = null
        }

        super.onStop()
    }

    /**
     * setContentView must run before every findViewById below, and the slot is registered only
     * after all views exist, so a tick can't reach onTimer before getCheckNumberBtn is set.
     */
    init {
        val context: Context = getContext()

        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_change_sure_form_layout)

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Starting from the full count, the first tick shows one less than the configured time.
        mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()

        // aArgs must hold a String under "arg.user.name"; a missing key or another type makes this
        // cast throw, so the form is never built.
        mAccount = aArgs.get("arg.user.name") as String

        // 先判断传过来的是什么
        mContentType = aArgs.get("arg.content.type") as FormContentType

        mPhoneNumberView = findViewById(R.id.haiwan_bind_form_phone_view) as RelativeLayout
        mEmailView = findViewById(R.id.haiwan_bind_form_email_view) as RelativeLayout
        mPhoneMenuButton = findViewById(R.id.haiwan_bind_form_phone_menu) as Button
        mEmailMenuButton = findViewById(R.id.haiwan_bind_form_email_menu) as Button
        mPhoneMenuButton!!.setOnClickListener { v ->

        }
        mEmailMenuButton!!.setOnClickListener { v ->

        }

        // The selected mode's menu title turns blue and the other one black, matching which input
        // section is visible.
        if (mContentType == FormContentType.Phone) {
            mPhoneNumberView!!.visibility = View.VISIBLE
            mEmailView!!.visibility = View.GONE

            mPhoneMenuButton!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_blue_color
                )
            )
            mEmailMenuButton!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_black_color
                )
            )
        } else if (mContentType == FormContentType.Email) {
            mPhoneNumberView!!.visibility = View.GONE
            mEmailView!!.visibility = View.VISIBLE

            mPhoneMenuButton!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_black_color
                )
            )
            mEmailMenuButton!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.haiwan_title_blue_color
                )
            )
        }

        // The tip icons are loaded by name through DLImageTool rather than from layout resources.
        var iv = findViewById(R.id.haiwan_form_phone_tip) as ImageView
        iv.setImageBitmap(
            DLImageTool.bitmapNamed(
                context,
                "game_sdk_cell"
            )
        )

        iv = findViewById(R.id.haiwan_form_checkcode_tip) as ImageView
        iv.setImageBitmap(
            DLImageTool.bitmapNamed(
                context,
                "game_sdk_verify_code"
            )
        )

        iv = findViewById(R.id.haiwan_form_email_tip) as ImageView
        iv.setImageBitmap(
            DLImageTool.bitmapNamed(
                context,
                "game_sdk_mail"
            )
        )


        accountEditText = findViewById(R.id.mosdk_et_email) as EditText
        emailEditText = findViewById(R.id.mosdk_et_email) as EditText
        phoneEditText = findViewById(R.id.mosdk_et_phone_number) as EditText

        // The picker gets the current button text as its starting choice and writes the picked
        // code back into the button.
        phoneCodeBunnton = findViewById(R.id.mosdk_bind_form_phone_code_btn) as Button
        phoneCodeBunnton.setOnClickListener { v ->
            DLPhoneCodePicker.shared().showPhoneCodeDialog(
                activity,
                phoneCodeBunnton.getText().toString()
            ) { code -> phoneCodeBunnton.setText(code) }
        }

        checkNumberEditText =
            findViewById(R.id.mosdk_et_phone_check_number) as EditText
        getCheckNumberBtn =
            findViewById(R.id.mosdk_send_phone_check_number_btn) as Button
        // The same button sends a code for either mode, chosen by mContentType at click time.
        getCheckNumberBtn!!.setOnClickListener { v ->
            if (mContentType == FormContentType.Phone) {
                getPhoneCheckNumber()
            } else if (mContentType == FormContentType.Email) {
                getEmailCheckNumber()
            }
        }

        var btn = findViewById(R.id.mosdk_id_back) as ImageButton
        btn.setImageBitmap(
            DLImageTool.bitmapNamed(
                getContext(),
                "game_sdk_arrow_back"
            )
        )
        btn.setOnClickListener { v -> onBackPressed() }

        // Portrait shows the right-hand close button; landscape hides it and uses
        // haiwan_close_button instead. Both dismiss the whole activity, not just this form.
        if (isPORTRAIT) {
            btn = findViewById(R.id.hawai_form_right_close_button) as ImageButton
            btn.setOnClickListener { v -> activity.dismiss() }
            btn.setBackground(DLImageTool.drawableNamed(context, "dl_v2_right_close_bg"))
            btn.setVisibility(View.VISIBLE)
        } else {
            (findViewById(R.id.hawai_form_right_close_button) as ImageButton).setVisibility(View.GONE)
            btn = findViewById(R.id.haiwan_close_button) as ImageButton
            btn.setBackground(DLImageTool.drawableNamed(getContext(), "dl_v2_close_bg"))
            btn.setOnClickListener { v -> activity.dismiss() }
        }

        // This listener replaces the one set earlier on the same button and converts the picked
        // code with toString before showing it.
        phoneCodeBunnton.setOnClickListener { v ->
            DLPhoneCodePicker.shared().showPhoneCodeDialog(
                activity,
                phoneCodeBunnton.getText().toString()
            ) { code -> phoneCodeBunnton.setText(code.toString()) }
        }

        val submitBtn = findViewById(R.id.mosdk_id_join) as Button
        submitBtn.setBackground(DLImageTool.drawableNamed(context, "dl_v2_button_bg_blue_small"))
        submitBtn.setOnClickListener { v ->
            if (mContentType == FormContentType.Phone) {
                resetPasswordByPhone()
            } else if (mContentType == FormContentType.Email) {
                resetPasswordByEmail()
            }
        }
        // Kept in a field so both verify methods can disable it while a request is in flight.
        resetPasswordBtn = submitBtn

        WSRBEU.shared().slotRegister("slot.appin.timer1", this)
    }

    /**
     * Back hands navigation to the hosting activity instead of closing this form directly.
     */
    override fun onBackPressed() {
        activity.back()
    }

    override fun slotHandled(aId: String?, aArgs: Map<String, Any>?) {
        // Any other slot id is ignored.
        if (aId == "slot.appin.timer1") onTimer()
    }

    // 倒计时：每秒更新按钮文字，结束后恢复按钮
    fun onTimer() {
        // With a count time of 60, the first tick shows 59, and the 60th tick brings mSeconds to
        // 0. That label is at once replaced by the send title, the timer is cancelled, the count
        // goes back to 60 and the button is enabled again.
        mSeconds--
        getCheckNumberBtn!!.text =
            HWUtil.getLocalizedString(context, "mosdk_str_join_form_form_btn_enter_s", mSeconds)
        if (1 > mSeconds) {
            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }
            // Resetting here lets the next successful send start a full countdown.
            mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
            getCheckNumberBtn!!.text =
                HWUtil.getLocalizedString(context, "mosdk_str_join_form_send_phone_check_number_btn_title")
            getCheckNumberBtn!!.isEnabled = true
        }
    }

    private fun getPhoneCheckNumber() {

        val c = context

        val s = accountEditText!!.text.toString().trim { it <= ' ' }
        val phoneNumber = phoneEditText!!.text.toString()

        var phoneCode = phoneCodeBunnton.text.toString()

        // Only emptiness is checked before sending; the number's format is checked at submit time
        // in resetPasswordByPhone.
        if (phoneNumber.length > 0) {
            GetPhoneCheckCode(mAccount, phoneNumber, phoneCode)
        } else {
            phoneEditText!!.requestFocus()
            HWUtil.infoMessageBS(c, "mosdk_str_i_phone_number_empty")
        }
    }

    // 获取手机验证码
    private fun GetPhoneCheckCode(
        account: String,
        phoneNumber: String,
        phoneCode: String
    ) {
        // This serves the phone path; GetEmailCheckCode serves the email path. The button stays
        // disabled until the request fails or the countdown ends.
        getCheckNumberBtn!!.isEnabled = false
        // The request carries the account from the arguments, not text typed into the form.
        val http = GetPhoneChangeNumberForSurePasswordHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                val c = context
                HWUtil.infoMessageBS(c, "mosdk_str_findpassword_form_get_verification_succdess_des")
                // A form already stopped (closed before the reply) starts no countdown.
                if (!isShowing) return

                // Timer(true) makes a daemon thread. The first tick comes after 1000 ms and then
                // every 1000 ms, and each tick only posts the slot message.
                if (mTimer == null) {
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer1", null)
                        }
                    }
                    val timer = Timer(true)
                    mTimer = timer
                    timer.schedule(task, 1000, 1000)
                } else {
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer1", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            override fun onRequestError(errorcode: ZRError?) {
                // Re-enabling the send button lets the user retry after a failed request.
                getCheckNumberBtn!!.isEnabled = true
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        http.request(account, phoneNumber, phoneCode)
    }

    // 根据手机找回密码
    private fun resetPasswordByPhone() {
        val c = context

        val s = accountEditText!!.text.toString().trim { it <= ' ' }
        val phoneNumber = phoneEditText!!.text.toString()
        var phoneCode = phoneCodeBunnton.text.toString()
        val checknumber = checkNumberEditText!!.text.toString()

        // 检查
        if (phoneNumber == null || phoneNumber.length < 1) {
            phoneEditText!!.requestFocus()
            HWUtil.infoMessageBS(c, "mosdk_str_i_phone_number_empty")
            return
        }

        // An invalid number shows a message but leaves the focus where it was.
        if (!HWUtil.validPhoneNumber(phoneNumber)) {
            HWUtil.infoMessageBS(c, "mosdk_str_i_phone_number_invalid")
            return
        }

        if (!HWUtil.validCheckNumber(checknumber)) {
            checkNumberEditText!!.requestFocus()
            HWUtil.infoMessageBS(c, "mosdk_str_i_checknumber_empty")
            return
        }

        // 提交检查
        isPhoneCheckCodeValid(mAccount, phoneNumber, phoneCode, checknumber)
    }

    // 验证手机找回码
    private fun isPhoneCheckCodeValid(
        account: String,
        phoneNumber: String,
        phoneCode: String,
        checknumber: String
    ) {

        // The submit button stays disabled until one of the callbacks below re-enables it, which
        // blocks repeated submits.
        resetPasswordBtn!!.isEnabled = false
        val http = CheckPhoneChangeNumberForSurePasswordHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {

                val c = context
                // On success a literal "success" message is shown and the whole activity is
                // dismissed, not just this form.
                HWUtil.showMessage(c, "", "success")
                resetPasswordBtn!!.isEnabled = true
                activity.dismiss()
            }

            override fun onRequestError(errorcode: ZRError?) {
                val c = context
                HWUtil.showMessage(c, "", errorcode!!.message)
                resetPasswordBtn!!.isEnabled = true
            }
        })
        http.request(account, phoneNumber, phoneCode, checknumber)
    }

    // 跳转到重置密码界面
    private fun jumpToResetPasswordForm(account: String) {
        // The account goes under the same "arg.user.name" key that this form reads from its own
        // arguments.
        val aArgs = HashMap<String, Any>()
        aArgs["arg.user.name"] = account
        activity.state(ModifyPasswordFrom::class.java, aArgs, true)
    }

    // 根据邮箱找回密码 - 获取邮箱验证码

    private fun getEmailCheckNumber() {

        val c = context

        val s = accountEditText!!.text.toString().trim { it <= ' ' }
        val email = emailEditText!!.text.toString()

        // The email is only checked for being non-empty; no format check is made here or at submit
        // time.
        if (email.length > 0) {
            GetEmailCheckCode(mAccount, email)
        } else {
            emailEditText!!.requestFocus()
            HWUtil.infoMessageBS(c, "mosdk_str_i_email_empty")
        }
    }

    // 获取邮箱验证码
    private fun GetEmailCheckCode(account: String, email: String) {

        // The button is disabled before the request and is enabled again only by the error
        // callback or by the end of the countdown.
        getCheckNumberBtn!!.isEnabled = false
        val http =
            GetEmailVerificationCodeHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {

                val c = context
                HWUtil.infoMessageBS(c, "mosdk_str_findpassword_form_get_verification_succdess_des")
                // A form already stopped (closed before the reply) starts no countdown.
                if (!isShowing) return


                // This uses the same daemon timer and one-second schedule as the phone path, so
                // both modes share one countdown and one tick slot.
                if (mTimer == null) {
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer1", null)
                        }
                    }
                    val timer = Timer(true)
                    mTimer = timer
                    timer.schedule(task, 1000, 1000)
                } else {
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer1", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            override fun onRequestError(errorcode: ZRError?) {
                // Re-enabling the button lets the user ask for another email code.
                getCheckNumberBtn!!.isEnabled = true
                val c = context
                HWUtil.showMessage(c, "", errorcode!!.message)
            }
        })
        http.request(account, email)
    }

    // 根据邮箱找回密码
    private fun resetPasswordByEmail() {

        val c = context

        val s = accountEditText!!.text.toString().trim { it <= ' ' }

        val email = emailEditText!!.text.toString()

        val checknumber = checkNumberEditText!!.text.toString()

        // An empty email is reported first; the code is validated only once an email is present.
        if (email.length > 0) {
            if (!HWUtil.validCheckNumber(checknumber)) {
                checkNumberEditText!!.requestFocus()
                HWUtil.infoMessageBS(c, "mosdk_str_i_checknumber_empty")
                return
            }
            isEamilCheckCodeValid(mAccount, email, checknumber)
        } else {
            emailEditText!!.requestFocus()
            HWUtil.infoMessageBS(c, "mosdk_str_i_email_empty")
        }
    }

    // 验证邮箱
    private fun isEamilCheckCodeValid(
        account: String,
        email: String,
        eamilCheckCode: String
    ) {

        // The submit button stays disabled until one of the callbacks below re-enables it.
        resetPasswordBtn!!.isEnabled = false

        val http =
            CheckEmailVerificationCodeHttp(activity)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                // A confirmed email code moves on to ModifyPasswordFrom with the account from this
                // form's arguments.
                jumpToResetPasswordForm(account)
                resetPasswordBtn!!.isEnabled = true
            }

            override fun onRequestError(errorcode: ZRError?) {
                val c = context
                HWUtil.showMessage(c, "", errorcode!!.message)
                resetPasswordBtn!!.isEnabled = true
            }
        })
        // Only the account and the code are sent; the email argument is not part of this request.
        http.request(account, eamilCheckCode)
    }
}
