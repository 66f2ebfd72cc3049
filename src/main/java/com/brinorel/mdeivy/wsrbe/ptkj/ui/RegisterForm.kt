/*
 * A registration form that creates an account either with a phone number plus a check code or with
 * an email address; two menu buttons switch between the modes. mContentType holds the active mode:
 * the join button reads it to pick the phone path (isValidPhoneCheckMuner →
 * CheckPhoneCheckNumberHttp → joinByPhone) or the email path (chackEmailInfor → joinByEmail), and
 * both end in Plugin. sendPhoneCheckNumber asks for a code and starts a Timer whose task posts
 * "slot.appin.timer" through WSRBEU. That message returns to slotHandled, and onTimer counts
 * mSeconds down on the send button. The slot is registered in init and must be unregistered, with
 * the timer cancelled, in onStop.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.graphics.drawable.Drawable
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
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.ptkj.requests.CheckPhoneCheckNumberHttp
import com.brinorel.mdeivy.wsrbe.ptkj.requests.GetPhoneCheckNumberHttp
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * The activity must be non-null because the `!!` throws otherwise. aArgs must map
 * "arg.content.type" to a FormContentType, or the cast in init throws.
 */
class RegisterForm(aActivity: QWActivity?, aArgs: HashMap<String, Any?>) :
    QYForm(aActivity!!),
    YQConstants,
    MOSlotListener {

    /**
     * The active mode, taken from the constructor args and changed by the menu buttons. It is read
     * when the join button is clicked, so whatever mode is on screen at that moment decides which
     * validation runs.
     */
    private var mContentType: FormContentType

    /**
     * These rows are shown or hidden as a group. The two phone rows are always toggled together,
     * opposite to the email row.
     */
    private var mPhoneNumberView: RelativeLayout
    private var mPhoneCheckcodeView: RelativeLayout
    private var mEmailView: RelativeLayout
    /**
     * Tab-like mode buttons; the active one uses the blue title color and the other uses the
     * background color.
     */
    private var mPhoneMenuButton: Button
    private var mEmailMenuButton: Button

    private val mETUser: EditText
    private val mETPwd1: EditText
    private val mETPwd2: EditText
    private val mETPhoneNumber: EditText
    /**
     * Its text is sent as the area code in both phone requests. It is also passed to the picker as
     * the current selection.
     */
    private val mBPhoneCode: Button// 显示手机号码前缀
    private val mETPhoneCheckNumber: EditText // 手机号码验证码
    /**
     * Disabled while a code request is pending and during the countdown. Only onRequestError or
     * the end of the countdown in onTimer enable it again.
     */
    private val mSendPhoneCheckNumberBtn: Button // 发送验证码

    private val mETEmail: EditText

    /**
     * Null while no countdown runs. It is created on the first successful code request, and it is
     * cancelled and set back to null in onStop and when onTimer reaches zero.
     */
    private var mTimer: Timer? = null
    /**
     * Seconds left in the countdown shown on the send button. It is loaded from
     * phoneCheckCodeCountTime() here in init and again whenever a countdown ends.
     */
    private var mSeconds: Int = 0
    /**
     * Disabled for the duration of the check-code request; both request callbacks and
     * setAllBtnSendersEnable enable it again.
     */
    private val joinButton: Button

    init {
        val context: Context = context

        // The window background is set before the layout is inflated, and the layout then fills
        // the whole window.
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)

        setContentView(R.layout.haiwan_register_form_layout)
        getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // 配置内容类型
        mContentType = aArgs["arg.content.type"] as FormContentType


        // Field icons are loaded as bitmaps by name through DLImageTool. The one imageView
        // variable is reused for each icon view.
        var imageView: ImageView = findViewById<ImageView>(R.id.haiwan_form_bind_account_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_aviator"))
        imageView = findViewById<ImageView>(R.id.haiwan_form_bind_password1_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
        imageView = findViewById<ImageView>(R.id.haiwan_form_bind_password2_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))
        imageView = findViewById<ImageView>(R.id.haiwan_form_phone_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_cell"))
        imageView = findViewById<ImageView>(R.id.haiwan_form_checkcode_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_verify_code"))
        imageView = findViewById<ImageView>(R.id.haiwan_form_email_tip)
        imageView.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_mail"))

        mPhoneNumberView = findViewById(R.id.haiwan_bind_form_phone_view)
        mPhoneCheckcodeView = findViewById(R.id.haiwan_bind_form_checkcoede_view)
        mEmailView = findViewById(R.id.haiwan_bind_form_email_view)

        mPhoneMenuButton = findViewById(R.id.haiwan_bind_form_phone_menu)
        mEmailMenuButton = findViewById(R.id.haiwan_bind_form_email_menu)

        // Phone
        mPhoneMenuButton.setOnClickListener(View.OnClickListener
        {
            // Switching to phone mode shows both phone rows, hides the email row, and swaps the
            // highlight colors. It also stores the mode so the next join click runs phone
            // validation.
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_title_blue_color))
            mPhoneNumberView.visibility = View.VISIBLE
            mPhoneCheckcodeView.visibility = View.VISIBLE
            mEmailView.visibility = View.GONE

            mEmailMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_view_bg_color))
            mContentType = FormContentType.Phone
        }

        )

        // Email
        mEmailMenuButton.setOnClickListener(View.OnClickListener
        {
            // The mirror of the phone handler: it hides both phone rows, shows the email row and
            // records Email as the mode.
            mPhoneMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_view_bg_color))
            mPhoneNumberView.visibility = View.GONE
            mPhoneCheckcodeView.visibility = View.GONE
            mEmailView.visibility = View.VISIBLE

            mEmailMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_title_blue_color))
            mContentType = FormContentType.Email
        }
        )


        // Applies the starting mode the same way a menu click would. For any other value, no
        // visibility or color is changed, and the join button's handler does nothing.
        if (mContentType === FormContentType.Phone) {
            mPhoneNumberView.visibility = View.VISIBLE
            mPhoneCheckcodeView.visibility = View.VISIBLE
            mEmailView.visibility = View.GONE

            mPhoneMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_title_blue_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_view_bg_color))
        } else if (mContentType === FormContentType.Email) {
            mPhoneNumberView.visibility = View.GONE
            mPhoneCheckcodeView.visibility = View.GONE
            mEmailView.visibility = View.VISIBLE

            mPhoneMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_view_bg_color))
            mEmailMenuButton.setTextColor(ContextCompat.getColor(context,  R.color.haiwan_title_blue_color))
        }


        mETEmail = findViewById<EditText>(R.id.mosdk_et_email)
        mETUser = findViewById<EditText>(R.id.mosdk_et_user)
        mETPwd1 = findViewById<EditText>(R.id.mosdk_et_pwd1)
        mETPwd2 = findViewById<EditText>(R.id.mosdk_et_pwd2)
        mETPhoneNumber = findViewById<EditText>(R.id.mosdk_et_phone_number)
        mBPhoneCode = findViewById<Button>(R.id.mosdk_bind_form_phone_code_btn)
        mETPhoneCheckNumber = findViewById<EditText>(R.id.mosdk_et_phone_check_number)
        mSendPhoneCheckNumberBtn = findViewById<Button>(R.id.mosdk_send_phone_check_number_btn)

        // The starting countdown length; onTimer resets to the same source after each countdown.
        mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()

        var imageButton: ImageButton = findViewById<ImageButton>(R.id.mosdk_id_back)
        imageButton.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_arrow_back"))
        // Back goes through onBackPressed, which calls activity.back() rather than closing the
        // form's activity.
        imageButton.setOnClickListener { v: View? -> onBackPressed() }

        // In portrait the right-hand close button is shown; in landscape it is hidden and
        // haiwan_close_button is used instead. Either one dismisses the activity.
        if (isPORTRAIT) {
            val rightCloseButton: ImageButton =
                findViewById<ImageButton>(R.id.hawai_form_right_close_button)
            rightCloseButton.setOnClickListener { v: View? -> this.activity.dismiss() }
            val bg: Drawable? = DLImageTool.drawableNamed(context, "dl_v2_right_close_bg")
            rightCloseButton.setBackground(bg)
            rightCloseButton.setVisibility(View.VISIBLE)
        } else {
            imageButton = findViewById<ImageButton>(R.id.hawai_form_right_close_button)
            imageButton.setVisibility(View.GONE)
            imageButton = findViewById<ImageButton>(R.id.haiwan_close_button)
            imageButton.setBackground(DLImageTool.drawableNamed(context, "dl_v2_close_bg"))
            imageButton.setOnClickListener { v: View? -> this.activity.dismiss() }
        }

        var button: Button = findViewById<Button>(R.id.mosdk_get_quick_account)
        // Reading the quickAccount property runs its getter, which starts the quick-account
        // request; the Unit result is discarded.
        button.setOnClickListener { v: View? -> this.quickAccount }
        // 区号选择
        mBPhoneCode.setOnClickListener { v: View? ->
            showPhoneCodeDialog(
                mBPhoneCode.getText().toString()
            )
        }
        // 发送验证码
        mSendPhoneCheckNumberBtn.setOnClickListener { view: View? -> sendPhoneCheckNumber() }

        // Reset clears all six text fields in both modes. It leaves the area code, the countdown
        // and the button states alone.
        button = findViewById<Button>(R.id.mosdk_id_reset)
        button.setBackground(DLImageTool.drawableNamed(context, "dl_v2_button_bg_blue_small"))
        button.setOnClickListener {
            mETUser.setText("")
            mETPwd1.setText("")
            mETPwd2.setText("")
            mETPhoneNumber.setText("")
            mETPhoneCheckNumber.setText("")
            mETEmail.setText("")
        }

        button = findViewById<Button>(R.id.mosdk_id_join)
        button.setBackground(DLImageTool.drawableNamed(context, "dl_v2_button_bg_red_small"))
        // The mode is checked at click time, so switching tabs before pressing join changes which
        // check chain runs.
        button.setOnClickListener { view: View? ->
            if (this.mContentType === FormContentType.Phone) {
                isValidPhoneCheckMuner()
            } else if (this.mContentType === FormContentType.Email) {
                chackEmailInfor()
            }
        }
        this.joinButton = button
        // Subscribes this form to the timer ticks. The same id must be used in onStop and in
        // slotHandled, or ticks are lost or keep arriving.
        WSRBEU.shared().slotRegister("slot.appin.timer", this)
    }

    /**
     * Unregistering the slot and cancelling the timer stop the countdown once the form is stopped.
     * mSeconds and the send button's enabled state are left as they are.
     */
    override fun onStop() {
        WSRBEU.shared().slotUnregister("slot.appin.timer")
        if (null != mTimer) {
            mTimer!!.cancel()
            mTimer = null
        }
        super.onStop()
    }

    override fun onBackPressed() {
        activity.back()
    }

    /**
     * Runs the same account checks as the phone join, in the same order, but without the check
     * code, then requests a code. The first failing check shows its message, reports "joinfail"
     * and returns before any request.
     */
    private fun sendPhoneCheckNumber() {
        val applicationContext: Context = activity.getApplicationContext()
        // 获取账号密码输入值，并作检查
        val user: String = mETUser.getText().toString().trim { it <= ' ' }
        val pwd1: String = mETPwd1.getText().toString()
        val pwd2: String = mETPwd2.getText().toString()
        val phoneNumber: String = mETPhoneNumber.getText().toString()
        val AreaCode: String = mBPhoneCode.getText().toString()

        //数据上报
        WSRBEU.shared().sendCustomEventStatistics("join")

        //验证用户名
        if (user.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_new_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validUser(user)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_invalid_acc")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码1
        if (pwd1.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validPasswordLevel(pwd1)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd1_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码2
        if (pwd2.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (pwd1 != pwd2) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_n_match")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        } //                         Match!
        //验证手机号码
        if (phoneNumber.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validPhoneNumber(phoneNumber)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        // validPassword is given the digest, not the typed password. The digest itself is not sent
        // here; only user, phone number and area code go in the request.
        val digestPassword: String = HWUtil.digest(pwd1)
        if (!HWUtil.validPassword(digestPassword)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_or_pwd_error")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }

        // Disabling before the request stops repeat presses from sending duplicate code requests
        // while one is in flight.
        mSendPhoneCheckNumberBtn.setEnabled(false)

        val httpRequest: GetPhoneCheckNumberHttp = GetPhoneCheckNumberHttp(activity)
        httpRequest.setEventLister(object : KHBaseHttpInterface {
            // On success the code-sent notice is shown and ticking starts. The first tick comes
            // after one second and then one every second.
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                // 提示验证码已发送
                HWUtil.infoMessageBS(
                    context,
                    "mosdk_str_join_form_get_verification_succdess_des"
                )

                // 启动定时器
                if (null == mTimer) {
                    // The task touches no views; it only posts the slot message that WSRBEU
                    // delivers to slotHandled.
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }


                    // Timer(true) runs its tasks on a daemon thread, so the thread does not keep
                    // the process alive.
                    mTimer = Timer(true)
                    mTimer!!.schedule(task, 1000, 1000)
                } else {
                    // When a timer already exists, another once-per-second task is added to it.
                    // Each scheduled task posts its own tick, so onTimer runs once per task each
                    // second.
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            WSRBEU.shared().slotMessage("slot.appin.timer", null)
                        }
                    }
                    mTimer!!.schedule(task, 1000, 1000)
                }
            }

            // Only the error path re-enables the send button at once. The server message is shown
            // in a dialog with an empty title.
            override fun onRequestError(errorcode: ZRError?) {
                mSendPhoneCheckNumberBtn.setEnabled(true)
                val context: Context = context
                HWUtil.showMessage(context, "", errorcode!!.message)
            }
        })
        // The area code is the prefix button's displayed text, unchanged.
        httpRequest.request(user, phoneNumber, AreaCode)
    }

    /**
     * The phone join runs the same checks as sendPhoneCheckNumber plus the check code, then has
     * the server verify the code before registering.
     */
    private fun isValidPhoneCheckMuner() {
        val applicationContext: Context = activity.getApplicationContext()
        val user: String = mETUser.getText().toString().trim { it <= ' ' }
        val pwd1: String = mETPwd1.getText().toString()
        val pwd2: String = mETPwd2.getText().toString()
        val phoneNumber: String = mETPhoneNumber.getText().toString()
        val checkNumber: String = mETPhoneCheckNumber.getText().toString()

        //数据上报
        WSRBEU.shared().sendCustomEventStatistics("join")

        //验证用户名
        if (user.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_new_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validUser(user)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_invalid_acc")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码1
        if (pwd1.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validPasswordLevel(pwd1)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd1_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码2
        if (pwd2.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (pwd1 != pwd2) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_pwd2_n_match")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        } //                         Match!
        //验证手机号码
        if (phoneNumber.isNullOrEmpty()) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validPhoneNumber(phoneNumber)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_phone_number_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        val digestPassword: String = HWUtil.digest(pwd1)
        if (!HWUtil.validPassword(digestPassword)) {
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_acc_or_pwd_error")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证码检查
        if (!HWUtil.validCheckNumber(checkNumber)) {
            mETPhoneCheckNumber.requestFocus()
            HWUtil.infoMessageBS(applicationContext, "mosdk_str_i_checknumber_empty")
            return
        }


        // The area code is read only after every check has passed, so its value is the one at the
        // moment of the request.
        val AreaCodeStr: String = mBPhoneCode.getText().toString()
        this.joinButton.setEnabled(false)
        val httpRequest: CheckPhoneCheckNumberHttp = CheckPhoneCheckNumberHttp(activity)
        httpRequest.setEventLister(object : KHBaseHttpInterface {
            // Once the code is accepted, registration proceeds with the digested password. The
            // join button is enabled right after joinByPhone is called, whatever that call does.
            override fun onRequestFinish(aRet: Int, aObj: Any?) {
                joinByPhone(user, digestPassword, phoneNumber, AreaCodeStr)
                joinButton.setEnabled(true)
            }

            override fun onRequestError(errorcode: ZRError?) {
                HWUtil.showMessage(context, "", errorcode!!.message)
                joinButton.setEnabled(true)
            }
        })
        httpRequest.request(user, phoneNumber, AreaCodeStr, checkNumber)
    }

    /**
     * Registers only when WSRBEU has a login listener; otherwise it just reports "joinfail" and
     * the user sees no message. Plugin.instance() must not be null, because of the `!!`.
     */
    fun joinByPhone(aName: String, aPassword: String, aPhoneNumber: String, aPhoneCode: String) {
        if (null != WSRBEU.shared().loginListener) {
            val plugin: Plugin = Plugin.instance()!!
            plugin.joinWithPhoneNumber(activity, aName, aPassword, aPhoneNumber, aPhoneCode)
        } else {
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
        }
    }

    /**
     * Every read of this property starts a new quick-account request. The listener decodes the
     * reply from map entries such as "arg.return", "arg.activity", "account" and "code".
     */
    private val quickAccount: Unit
        get() {
            val plugin: Plugin = Plugin.instance()!!
            plugin.getQuickAccount(
                activity,
                object : QuickAccountListener {
                    override fun quickAccountRquestComplete(aMap: Map<String, Any>) {
                        val retObj: Any? = aMap.get("arg.return")
                        // If "arg.return" is not an Int, or "arg.activity" is not a QWActivity,
                        // the reply is dropped and the loading indicator is not hidden.
                        if (retObj is Int) {
                            val code: Int = retObj
                            val activity: Any? = aMap.get("arg.activity")
                            if (activity is QWActivity) {
                                // The loading indicator is hidden before any message or field
                                // update.
                                QWActivity.hideLoading()
                                when (code) {
                                    ZRError.MOERROR_ARGS_ERROR -> HWUtil.errorMessageBS(
                                        activity,
                                        "mosdk_str_i_args_error"
                                    )

                                    ZRError.MOERROR_NETWORK_ERROR -> HWUtil.errorMessageBS(
                                        activity,
                                        "mosdk_str_i_network_error"
                                    )

                                    ZRError.MOERROR_DATA_ERROR -> HWUtil.errorMessageBS(
                                        activity,
                                        "mosdk_str_i_data_error"
                                    )

                                    // Code 0 means success: the returned "account" entry is put
                                    // into the user field, and the password fields are left for
                                    // the user to fill.
                                    0 -> {
                                        val account: String? = aMap.get("account") as String?
                                        mETUser.setText(account)
                                    }

                                    // For a server error, the numeric "code" entry is shown
                                    // through errorMessageBSWithCode. The cast throws if that
                                    // entry is missing or not an Int.
                                    ZRError.MOERROR_SERVER_RET_ERROR -> {
                                        val msgCode: Int = aMap.get("code") as Int
                                        val message: String? = aMap.get("message") as String?
                                        HWUtil.errorMessageBSWithCode(activity, msgCode)
                                    }

                                    else -> HWUtil.errorMessageBS(
                                        activity,
                                        "mosdk_str_i_unknown_error"
                                    )
                                }
                            }
                        }
                    }
                })
        }

    /**
     * The picker opens on the code currently shown on the prefix button, and the chosen code is
     * written back as that button's text.
     */
    private fun showPhoneCodeDialog(aDefaultCode: String) {
        DLPhoneCodePicker.shared().showPhoneCodeDialog(
            activity, aDefaultCode
        ) { aCode -> mBPhoneCode.setText(aCode.toString()) }
    }

    /**
     * Only the join button is enabled here; the send-code button stays under control of the
     * countdown and the error callback.
     */
    fun setAllBtnSendersEnable() {
        this.joinButton.setEnabled(true)
    }

    /**
     * Ticks for any other slot id are ignored.
     */
    override fun slotHandled(aId: String?, aArgs: Map<String, Any?>?) {
        if (aId == "slot.appin.timer") {
            onTimer()
        }
    }

    /**
     * The count is decreased before it is shown. If phoneCheckCodeCountTime() is 3, the ticks show
     * 2 and then 1. On the third tick mSeconds reaches 0, so the branch below stops the timer,
     * restores the title and enables the button.
     */
    fun onTimer() {
        mSeconds--
        mSendPhoneCheckNumberBtn.setText(
            HWUtil.getLocalizedString(
                context,
                "mosdk_str_join_form_form_btn_enter_s",
                mSeconds
            )
        )

        // Written as 1 > mSeconds, so it catches any value of zero or less, including a count that
        // overshoots when extra ticks arrive.
        if (1 > mSeconds) {
            if (null != mTimer) {
                mTimer!!.cancel()
                mTimer = null
            }

            // The count is reloaded so the next code request starts a full countdown.
            mSeconds = WSRBEU.shared().phoneCheckCodeCountTime()
            mSendPhoneCheckNumberBtn.setText(
                HWUtil.getLocalizedString(
                    context,
                    "mosdk_str_join_form_send_phone_check_number_btn_title"
                )
            )
            mSendPhoneCheckNumberBtn.setEnabled(true)
        }
    }

    //邮箱验证
    fun chackEmailInfor() {
        // Email join runs the same account checks as the phone path, then checks that the email is
        // present and valid. It goes straight to joinByEmail with no server check step and no
        // disabled button.
        val context: Context = context
        val user: String = mETUser.getText().toString().trim { it <= ' ' }
        val pwd1: String = mETPwd1.getText().toString()
        val pwd2: String = mETPwd2.getText().toString()
        val EmailStr: String = mETEmail.getText().toString()

        //数据上报
        WSRBEU.shared().sendCustomEventStatistics("join")

        //验证用户名

        if (user.isNullOrEmpty()) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_acc_new_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (!HWUtil.validUser(user)) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_invalid_acc")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码1
        if (pwd1.isNullOrEmpty()) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }

        if (!HWUtil.validPasswordLevel(pwd1)) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd1_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        //验证密码2
        if (pwd2.isNullOrEmpty()) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        if (pwd1 != pwd2) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_pwd2_n_match")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        } //                         Match!
        //验证邮箱
        if (EmailStr.isNullOrEmpty()) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_email_empty")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }

        // Only validEmail's format rule is applied here; nothing in this method checks whether the
        // address is reachable.
        if (!HWUtil.validEmail(EmailStr)) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_email_invalid")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        // As in the phone path, only the digest is checked and passed on, never the typed
        // password.
        val digestPassword: String = HWUtil.digest(pwd1)
        if (!HWUtil.validPassword(digestPassword)) {
            HWUtil.infoMessageBS(context, "mosdk_str_i_acc_or_pwd_error")
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
            return
        }
        joinByEmail(user, digestPassword, EmailStr)
    }

    /**
     * Same rule as joinByPhone with the test reversed: without a login listener only "joinfail" is
     * reported, and Plugin.instance() must not be null.
     */
    fun joinByEmail(aName: String, aPassword: String, aEmail: String) {
        if (null == WSRBEU.shared().loginListener) {
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
        } else {
            val plugin: Plugin = Plugin.instance()!!
            plugin.joinWithEmail(activity, aName, aPassword, aEmail)
        }
    }
}
