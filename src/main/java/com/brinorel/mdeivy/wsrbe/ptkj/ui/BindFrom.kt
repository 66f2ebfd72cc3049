/*
 * Shows a full-screen dialog where the user passed in arg.user sets a username and password and
 * binds either a phone number or an email. Two tab buttons switch between the phone and email
 * panels and set mContentType. The join button then runs isValidPhoneCheckNumber or bindByEmail;
 * each checks the input in a fixed order and hands the digested password to Plugin. Phone binding
 * needs a code first: sendPhoneCheckNumber requests it, then a Timer posts slot.appin.timer every
 * second, slotHandled sends that to onTimer, and the countdown in mSeconds re-enables the send
 * button when it runs out. onStop unregisters the slot and cancels the Timer.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHBaseHttpInterface
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.MOSlotListener
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.DLPhoneCodePicker
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckPhoneCheckNumberHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetPhoneCheckNumberHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.util.Timer
import java.util.TimerTask

/**
 * Reads three entries from aArgs: arg.user (an LTUser), arg.content.type (cast to FormContentType
 * with no check) and an optional arg.hide.back. It implements MOSlotListener so the countdown
 * ticks can reach slotHandled.
 */
class BindFrom(aActivity: QWActivity, aArgs: HashMap<String, Any?>) :
    QYForm(aActivity), YQConstants, MOSlotListener {
    /**
     * Seconds left before another code can be sent. It starts at phoneCheckCodeCountTime, drops by
     * one on each tick in onTimer, and goes back to the start value once it falls below 1.
     */
    private var mSeconds: Int = 0
    /**
     * Set only while a countdown runs. It is created by the first successful code request and is
     * cancelled and cleared either by onTimer at the end of the count or by onStop.
     */
    private var mTimer: Timer? = null
    private lateinit var mUser: LTUser
    /**
     * The active panel, Phone or Email. It comes from arg.content.type and is then changed by the
     * tab buttons. The reset and join buttons read it to choose which field to clear and which
     * bind path to run.
     */
    private lateinit var mContentType: FormContentType
    private lateinit var mPhoneNumberView: RelativeLayout
    private lateinit var mPhoneCheckcodeView: RelativeLayout
    private lateinit var mEmailView: RelativeLayout// 绑定邮箱界面
    private lateinit var mPhoneMenuButton: Button
    private lateinit var mEmailMenuButton: Button
    private lateinit var mETEmail: EditText
    private lateinit var mETUser: EditText
    private lateinit var mETPwd1: EditText
    private lateinit var mETPwd2: EditText
    private lateinit var mETPhoneNumber: EditText
    /**
     * Holds the chosen dialing code as its text. That text is sent as phoneCode in both phone
     * requests and is replaced by whatever the picker returns.
     */
    internal lateinit var mPhoneCodeButton: Button
    private lateinit var mETPhoneCheckNumber: EditText
    private lateinit var mSendPhoneCheckNumberButton: Button
    private lateinit var mResetButton: Button
    private lateinit var mBindButton: Button

    /**
     * Views are bound only when arg.user is an LTUser. Otherwise every lateinit field stays unset
     * and the slot listener is never registered.
     */
    init {
        val context = context
        // The transparent background shape and the MATCH_PARENT layout on the window make the form
        // cover the whole screen.
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        setContentView(R.layout.haiwan_bind_form_layout)
        window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // Read once here and again in onTimer at the end of each countdown, so a new count always
        // starts from the configured value.
        mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
        val objectUser = aArgs.get("arg.user")
        if (objectUser is LTUser) {
            mUser = objectUser;
            mContentType = aArgs.get("arg.content.type") as FormContentType
            mPhoneNumberView = this.findViewById<View>(R.id.haiwan_bind_form_phone_view) as RelativeLayout
            mPhoneCheckcodeView =
                this.findViewById<View>(R.id.haiwan_bind_form_checkcoede_view) as RelativeLayout
            mEmailView = this.findViewById<View>(R.id.haiwan_bind_form_email_view) as RelativeLayout
            mPhoneMenuButton = this.findViewById<View>(R.id.haiwan_bind_form_phone_menu) as Button
            // The phone tab highlights itself and greys the email tab. It shows the number and
            // code rows, hides the email row and sets mContentType, so the next join press takes
            // the phone path.
            mPhoneMenuButton.setOnClickListener {
                mPhoneMenuButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.haiwan_title_blue_color
                    )
                )
                mPhoneNumberView.setVisibility(View.VISIBLE)
                mPhoneCheckcodeView.setVisibility(View.VISIBLE)
                mEmailView.setVisibility(View.GONE)
                mEmailMenuButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.haiwan_view_bg_color
                    )
                )
                mContentType = FormContentType.Phone
            }
            mEmailMenuButton = this.findViewById<View>(R.id.haiwan_bind_form_email_menu) as Button
            // Mirror of the phone tab. It hides both phone rows, shows the email row and sets
            // mContentType to Email.
            mEmailMenuButton.setOnClickListener {
                mPhoneMenuButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.haiwan_view_bg_color
                    )
                )
                mPhoneNumberView.setVisibility(View.GONE)
                mPhoneCheckcodeView.setVisibility(View.GONE)
                mEmailView.setVisibility(View.VISIBLE)
                mEmailMenuButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.haiwan_title_blue_color
                    )
                )
                mContentType = FormContentType.Email
            }
            // 还需要绑定手机还是绑定邮箱
            if (mContentType == FormContentType.Phone) {
                // Gives the form the same visibility and tab colours the tab listeners would set,
                // so it opens on the type passed in. Any other content type leaves the layout's
                // own defaults.
                mPhoneNumberView!!.setVisibility(View.VISIBLE)
                mPhoneCheckcodeView!!.setVisibility(View.VISIBLE)
                mEmailView!!.setVisibility(View.GONE)
                mPhoneMenuButton!!.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.haiwan_title_blue_color
                    )
                )
                mEmailMenuButton!!.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.haiwan_view_bg_color
                    )
                )
            } else if (mContentType == FormContentType.Email) {
                mPhoneNumberView!!.setVisibility(View.GONE)
                mPhoneCheckcodeView!!.setVisibility(View.GONE)
                mEmailView!!.setVisibility(View.VISIBLE)
                mPhoneMenuButton!!.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.haiwan_view_bg_color
                    )
                )
                mEmailMenuButton!!.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.haiwan_title_blue_color
                    )
                )
            }
            //更新界面图标
            var img = this.findViewById<View>(R.id.haiwan_form_bind_account_tip) as ImageView
            // Each tip icon is loaded by name at runtime through DLImageTool, not taken from the
            // layout.
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_aviator"))
            img =
                    this.findViewById<View>(R.id.haiwan_form_bind_password1_tip) as ImageView
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
            img =
                    this.findViewById<View>(R.id.haiwan_form_bind_password2_tip) as ImageView
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
            img = this.findViewById<View>(R.id.haiwan_form_phone_tip) as ImageView
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_cell"))
            img =
                    this.findViewById<View>(R.id.haiwan_form_checkcode_tip) as ImageView
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_verify_code"))
            img = this.findViewById<View>(R.id.haiwan_form_email_tip) as ImageView
            img.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_mail"))

            mETEmail = findViewById(R.id.mosdk_et_email) as EditText
            val icon = findViewById(R.id.mosdk_iv_icon) as ImageView
            // Guest accounts get the guest icon. Quick accounts get the icon matching
            // isFacebookBound, or else isGoogleAccount, and keep the layout's image when neither
            // is true. Every other user gets the default icon.
            if (mUser.isGuestAccount) {
                icon.setImageBitmap(DLImageTool.bitmapNamed(context, "mosdk_morlia_icon_g_48"))
            } else if (mUser.isQuickAccount) {
                if (mUser.isFacebookBound) {
                    icon.setImageBitmap(
                        DLImageTool.bitmapNamed(
                            context,
                            "mosdk_facebook_icon_48"
                        )
                    )
                } else if (mUser.isGoogleAccount) {
                    icon.setImageBitmap(
                        DLImageTool.bitmapNamed(
                            context,
                            "mosdk_google_icon_48"
                        )
                    )
                }
            } else {
                icon.setImageBitmap(DLImageTool.bitmapNamed(context, "mosdk_morlia_icon_48"))
            }

            val tvUser = findViewById(R.id.mosdk_tv_user) as TextView
            tvUser.setTextColor(HWUtil.getColor(context, "mosdk_view_list_item_name_cr2"))
            // Shows the user id after a fixed prefix; for example, id 1024 is shown as id:XS1024.
            val id = String.format("%s", mUser.id)
            tvUser.setText("id:XS" + id)
            mETUser = findViewById(R.id.mosdk_et_user) as EditText
            mETPwd1 = findViewById(R.id.mosdk_et_pwd1) as EditText
            mETPwd2 = findViewById(R.id.mosdk_et_pwd2) as EditText
            mETPhoneNumber = findViewById(R.id.mosdk_et_phone_number) as EditText
            mPhoneCodeButton = findViewById(R.id.mosdk_bind_form_phone_code_btn) as Button
            mETPhoneCheckNumber = findViewById(R.id.mosdk_et_phone_check_number) as EditText
            mSendPhoneCheckNumberButton =
                    findViewById(R.id.mosdk_send_phone_check_number_btn) as Button

            val btnBack = findViewById(R.id.mosdk_id_back) as ImageButton
            // Only a Boolean true hides the back button, and INVISIBLE keeps its space in the
            // layout. A missing key or any other value leaves it visible and wires it to
            // onBackPressed.
            val hideBack = aArgs.get("arg.hide.back")
            if (hideBack is Boolean && hideBack == true) btnBack.setVisibility(View.INVISIBLE)
            else {
                btnBack.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_arrow_back"))
                btnBack.setOnClickListener({
                    onBackPressed();
                })
            }

            val btn = findViewById(R.id.mosdk_get_quick_account) as Button
            btn.setOnClickListener({
                getQuickAccount()
            })

            // Opens the picker with the current code preselected; the callback writes the chosen
            // code back onto the same button.
            mPhoneCodeButton.setOnClickListener({
                val picker = DLPhoneCodePicker.shared()
                picker.showPhoneCodeDialog(activity!!, mPhoneCodeButton.text.toString(), {
                    aCode: String? ->
                    mPhoneCodeButton.text = aCode.toString()
                })
            })

            mSendPhoneCheckNumberButton.setOnClickListener({
                sendPhoneCheckNumber()
            })

            // Portrait uses the right-hand close button. Landscape hides that one and wires
            // haiwan_close_button instead. Both dismiss the whole activity rather than going back.
            if (isPORTRAIT) {
                val btnClose = findViewById(R.id.hawai_form_right_close_button) as ImageButton
                btnClose.setOnClickListener({
                    activity!!.dismiss()
                })
                btnClose.setBackground(
                    DLImageTool.drawableNamed(
                        context,
                        "dl_v2_right_close_bg"
                    )
                )
                btnClose.setVisibility(View.VISIBLE)
            } else {
                val btn = findViewById(R.id.hawai_form_right_close_button) as ImageButton
                btn.setVisibility(View.GONE)
                val btnClose = findViewById(R.id.haiwan_close_button) as ImageButton
                btnClose.setBackground(DLImageTool.drawableNamed(context, "dl_v2_close_bg"))
                btnClose.setOnClickListener({
                    activity!!.dismiss()
                })
            }

            val btnReset = findViewById(R.id.mosdk_id_reset) as Button
            btnReset.setBackground(
                DLImageTool.drawableNamed(
                    context,
                    "dl_v2_button_bg_blue_small"
                )
            )
            // Clears the name, both passwords and only the field of the active type. The
            // verification code field and the dialing code stay as they are.
            btnReset.setOnClickListener({
                mETUser.setText("")
                mETPwd1.setText("")
                mETPwd2.setText("")
                if (mContentType == FormContentType.Phone) {
                    mETPhoneNumber.setText("")
                } else if (mContentType == FormContentType.Email) {
                    mETEmail.setText("")
                }
            })

            // Kept in a field so setAllBtnSendersEnable can reach it.
            mResetButton = btnReset

            val btnJoin = findViewById(R.id.mosdk_id_join) as Button
            btnJoin.setBackground(
                DLImageTool.drawableNamed(
                    context,
                    "dl_v2_button_bg_red_small"
                )
            )
            // Phone mode first verifies the code with the server and binds only if that succeeds.
            // Email mode binds directly.
            btnJoin.setOnClickListener({
                if (mContentType == FormContentType.Phone) {
                    isValidPhoneCheckNumber()
                } else if (mContentType == FormContentType.Email) {
                    bindByEmail()
                }
            })
            mBindButton = btnJoin
            // Registered last, after every view onTimer touches has been bound; onStop removes it
            // again.
            WSRBEU.shared().slotRegister("slot.appin.timer", this)
        }
    }

    /**
     * Stops the countdown when the form stops. A later start does not restart it, so the send
     * button's state is left as it was.
     */
    override fun onStop() {
        WSRBEU.shared().slotUnregister("slot.appin.timer")
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
        super.onStop()
    }

    /**
     * Back goes to the activity's back handling, not to the dialog default.
     */
    override fun onBackPressed() {
        this.activity!!.back()
    }

    //获取快速账号
    private fun getQuickAccount() {
        // The result map must hold an Int under arg.return and a QWActivity under arg.activity. If
        // either is missing, the callback does nothing at all, and the loading indicator is not
        // hidden.
        val plugin = Plugin.instance()!!
        plugin.getQuickAccount(activity!!, object : QuickAccountListener {
            override fun quickAccountRquestComplete(aMap: Map<String, Any>) {
                val ret = aMap.get("arg.return")
                if (ret is Int) {
                    val activity = aMap.get("arg.activity") as? QWActivity
                    if (null != activity) {
                        QWActivity.hideLoading()
                        when (ret) {
                            // On success, the suggested account is only typed into the username
                            // field; the user still has to fill in the rest and press join.
                            0 -> {
                                val account: String? = aMap.get("account") as String?
                                mETUser.setText(account)
                            }
                            // The server error code from the map is cast to Int and decides the
                            // message shown. The other known error codes map to fixed strings, and
                            // anything else gets the unknown-error text.
                            ZRError.MOERROR_SERVER_RET_ERROR -> {
                                val code = aMap.get("code") as Int
                                val message = aMap.get("message") as String?
                                HWUtil.errorMessageBSWithCode(activity, code)
                            }
                            ZRError.MOERROR_NETWORK_ERROR -> HWUtil.errorMessageBS(
                                activity,
                                "mosdk_str_i_network_error"
                            )
                            ZRError.MOERROR_DATA_ERROR -> HWUtil.errorMessageBS(activity, "mosdk_str_i_data_error")
                            ZRError.MOERROR_ARGS_ERROR -> HWUtil.errorMessageBS(activity, "mosdk_str_i_args_error")
                            else -> HWUtil.errorMessageBS(activity, "mosdk_str_i_unknown_error")
                        }
                    }
                }
            }
        })
    }

    //发送手机验证码
    private fun sendPhoneCheckNumber() {
        // Messages go through the application context, so they don't depend on this dialog still
        // being shown.
        val applicationContext = activity!!.getApplicationContext()
        // 获取其输入的信息
        val userText = mETUser.getText().toString()
        // 去掉首尾空白字符
        var i = 0
        // Manual trim that drops every char up to and including ' ' from both ends. Trace for "
        // ab ": i moves from 0 to 2 at 'a', st becomes 1, len moves from 4 to 3 at 'b', then it
        // breaks, giving subSequence(2, 4) = "ab". An empty or all-blank input gives an empty
        // name.
        var len = userText.length - 1
        var st = 0
        while (i <= len) {
            val begin = if (st == 0) i else len
            if (userText[begin] > ' ') {
                if (st == 0) st = 1
                else break
            } else {
                if (st == 0) i++
                else len--
            }
        }
        val name = userText.subSequence(i, len + 1).toString()
        val pwd1 = mETPwd1.getText().toString()
        val pwd2 = mETPwd2.getText().toString()
        val phoneNumber = mETPhoneNumber.getText().toString()
        // The dialing code comes from the button's label, so whatever text it currently shows is
        // sent as-is.
        val phoneCode = mPhoneCodeButton.getText().toString()
        // 验证用户输入的信息是否合法
        //用户名
        if (name.isNotEmpty()) {
            // The checks stop at the first failure, showing its message and returning. The order
            // is: name present and valid, pwd1 present and strong enough, pwd2 present and equal,
            // phone number present and valid, then the digest of pwd1.
            if (!HWUtil.validUser(name)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_invalid_acc")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_new_empty")
            return
        }
        //密码一
        if (pwd1.isNotEmpty()) {
            if (!HWUtil.validPasswordLevel(pwd1)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd1_invalid")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd_empty")
            return
        }
        //密码二
        if (pwd2.isNotEmpty()) {
            if (pwd1 != pwd2) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_n_match")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_empty")
            return
        }
        //手机号码
        if (phoneNumber.isNotEmpty()) {
            if (!HWUtil.validPhoneNumber(phoneNumber)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_invalid")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_empty")
            return
        }
        //密码检测
        val password = HWUtil.digest(pwd1)
        // Strength is checked on the plain pwd1, while validPassword checks its digest. Here the
        // digest only gates the request; the request itself carries the name, number and dialing
        // code.
        if (!HWUtil.validPassword(password)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_or_pwd_error")
            return
        }
        // Disabled before the request goes out. The error callback re-enables it; on success it
        // stays disabled until onTimer ends the countdown.
        mSendPhoneCheckNumberButton!!.setEnabled(false)
        val http = GetPhoneCheckNumberHttp(activity!!)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                val context = getContext()
                HWUtil.infoMessageBS(
                    context,
                    "mosdk_str_join_form_get_verification_succdess_des"
                )
                // Timer(true) runs on a daemon thread. schedule(task, 1000, 1000) waits one second
                // and then repeats every second. Each run only posts a slot message, and the view
                // changes happen in onTimer.
                if (mTimer == null) {
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer = Timer(true)
                    mTimer!!.schedule(task, 1000, 1000)
                } else {
                    // If a Timer is still set, another task is added to it. Each task posts its
                    // own tick, and each tick decrements mSeconds once.
                    val task = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            override fun onRequestError(errorcode: ZRError?) {
                // A failed request re-enables sending at once and shows the server's message with
                // an empty title.
                mSendPhoneCheckNumberButton!!.setEnabled(true)
                val context = getContext()
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        http.request(name, phoneNumber, phoneCode);
    }

    //验证手机验证码
    private fun isValidPhoneCheckNumber() {
        // Repeats the input collection and every check of sendPhoneCheckNumber, then also requires
        // a valid verification code.
        val applicationContext = activity!!.getApplicationContext()
        // 获取其输入的信息
        val userText = mETUser.getText().toString()
        // 去掉首尾空白字符
        var i = 0
        // Same manual trim as in sendPhoneCheckNumber: leading and trailing chars up to ' ' are
        // dropped.
        var len = userText.length - 1
        var st = 0
        while (i <= len) {
            val begin = if (st == 0) i else len
            if (userText[begin] > ' ') {
                if (st == 0) st = 1
                else break
            } else {
                if (st == 0) i++
                else len--
            }
        }
        val name = userText.subSequence(i, len + 1).toString()
        val pwd1 = mETPwd1.getText().toString()
        val pwd2 = mETPwd2.getText().toString()
        val phoneNumber = mETPhoneNumber.getText().toString()
        val phoneCode = mPhoneCodeButton.getText().toString()
        // The code is read untrimmed, exactly as typed.
        val checkNumber = mETPhoneCheckNumber.getText().toString()

        // 用户名
        if (name.isNotEmpty()) {
            if (!HWUtil.validUser(name)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_invalid_acc")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_new_empty")
            return
        }
        //密码一
        if (pwd1.isNotEmpty()) {
            if (!HWUtil.validPasswordLevel(pwd1)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd1_invalid")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd_empty")
            return
        }
        //密码二
        if (pwd2.isNotEmpty()) {
            if (pwd1 != pwd2) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_n_match")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_empty")
            return
        }
        //手机号码
        if (phoneNumber.isNotEmpty()) {
            if (!HWUtil.validPhoneNumber(phoneNumber)) {
                HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_invalid")
                return
            }
        } else {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_empty")
            return
        }
        //密码检测
        val password = HWUtil.digest(pwd1)
        if (!HWUtil.validPassword(password)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_or_pwd_error")
            return
        }

        //验证码检测
        if (!HWUtil.validCheckNumber(checkNumber)) {
            // Moves focus to the code field before showing the message, so the user can correct it
            // at once.
            mETPhoneCheckNumber.requestFocus()
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_checknumber_empty")
            return
        }

        // Disabled while the check is in flight and re-enabled in both callbacks, so one press
        // sends at most one check.
        mBindButton!!.setEnabled(false)
        val http = CheckPhoneCheckNumberHttp(activity!!)
        http.setEventLister(object : KHBaseHttpInterface {
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                // A passed check calls bindByPhone with the user's id and the digested password,
                // not pwd1. The button is re-enabled right after bindByPhone returns, whatever the
                // bind's outcome.
                bindByPhone(mUser.id, name, password, phoneNumber, phoneCode)

                mBindButton!!.setEnabled(true)
            }

            override fun onRequestError(errorcode: ZRError?) {
                val context = getContext()
                HWUtil.showMessage(context, "", errorcode!!.message)
                mBindButton!!.setEnabled(true)
            }
        })
        http.request(name, phoneNumber, phoneCode, checkNumber);
    }

    private fun bindByPhone(
        aUid: String,
        aName: String,
        aPassword: String,
        aPhoneNumber: String,
        aPhoneCode: String
    ) {
        // With no login listener set, the bind is skipped and no message is shown.
        if (null == WSRBEU.shared().loginListener)
            return

        // Plugin.instance() is asserted non-null. The bind result is handled inside Plugin, not in
        // this form.
        val plugin = Plugin.instance()!!
        plugin.bindWithPhone(
            activity!!,
            aUid,
            aName, //用户名
            aPassword,
            aPhoneNumber,
            aPhoneCode
        )
    }

    private fun bindByEmail() {
        // Same checks as the phone path, with the email in place of the phone number and no
        // verification code step. The join button is not disabled on this path.
        val context = getContext()!!
        // 获取其输入的信息
        val userText = mETUser.getText().toString()
        // 去掉首尾空白字符
        var i = 0
        var len = userText.length - 1
        var st = 0
        while (i <= len) {
            val begin = if (st == 0) i else len
            if (userText[begin] > ' ') {
                if (st == 0) st = 1
                else break
            } else {
                if (st == 0) i++
                else len--
            }
        }
        // Trimmed name from the same manual loop. The email is taken untrimmed and left to
        // validEmail.
        val name = userText.subSequence(i, len + 1).toString()
        val pwd1 = mETPwd1.getText().toString()
        val pwd2 = mETPwd2.getText().toString()
        val email = mETEmail.getText().toString()
        // 验证用户输入的信息是否合法
        //用户名
        if (name.isNotEmpty()) {
            if (!HWUtil.validUser(name)) {
                HWUtil.infoMessageBS(context, "mosdk_str_i_invalid_acc")
                return
            }
        } else {
            HWUtil.infoMessageBS(context, "mosdk_str_i_acc_new_empty")
            return
        }
        //密码一
        if (pwd1.isNotEmpty()) {
            if (!HWUtil.validPasswordLevel(pwd1)) {
                HWUtil.infoMessageBS(context, "mosdk_str_i_pwd1_invalid")
                return;
            }
        } else {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd_empty")
            return
        }
        //密码二
        if (pwd2.isNotEmpty()) {
            if (pwd1 != pwd2) {
                HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_n_match")
                return
            }
        } else {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_empty")
            return
        }
        //邮箱
        if (email.isNotEmpty()) {
            if (!HWUtil.validEmail(email)) {
                HWUtil.infoMessageBS(context, "mosdk_str_i_email_invalid")
                return
            }
        } else {
            HWUtil.infoMessageBS(context, "mosdk_str_i_email_empty")
            return
        }
        //密码检测
        val password = HWUtil.digest(pwd1)
        if (!HWUtil.validPassword(password)) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_acc_or_pwd_error")
            return
        } else
            if (null == WSRBEU.shared().loginListener)
                return
        // The bind is keyed by the user's id from arg.user, not by the typed name.
        var id = mUser.id
        val plugin = Plugin.instance()!!
        plugin.bindWithEmail(
            activity!!,
            id,
            name, //用户名
            password,
            email
        )
    }

    /**
     * Turns only the reset button back on; the send and bind buttons keep their state.
     */
    public fun setAllBtnSendersEnable() {
        mResetButton.setEnabled(true)
    }

    /**
     * Timer ticks arrive here, and any other slot id is ignored. A null aId compares unequal, so
     * it is ignored as well.
     */
    override fun slotHandled(aId: String?, aArgs: Map<String, Any>?) {
        if (aId.equals("slot.appin.timer"))
            onTimer()
    }

    /**
     * Example: with a count time of 60, the first tick shows 59 and the 60th tick brings mSeconds
     * to 0. Since 1 > 0, the Timer is cancelled, the count is reset to 60, the button title is
     * restored and sending is enabled again.
     */
    public fun onTimer() {
        mSeconds--

        mSendPhoneCheckNumberButton!!.setText(
            HWUtil.getLocalizedString(
                getContext()!!,
                "mosdk_str_join_form_form_btn_enter_s",
                mSeconds
            )
        )
        // Also catches a count that has gone below zero, since any value under 1 ends the
        // countdown.
        if (1 > mSeconds) {
            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }
            // Resetting here lets the next successful request start a full count again.
            mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
            mSendPhoneCheckNumberButton!!.setText(
                HWUtil.getLocalizedString(
                    getContext()!!,
                    "mosdk_str_join_form_send_phone_check_number_btn_title"
                )
            )
            // This is the only place a successful send becomes enabled again.
            mSendPhoneCheckNumberButton!!.setEnabled(true)
        }
    }
}
