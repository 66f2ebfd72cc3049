/*
 * Builds a full-screen login dialog that either shows the most recent stored user as a one-tap
 * header or shows account and password fields, and hands each choice to the Plugin singleton. The
 * constructor wires every view and picks the starting mode from the stored-user count and an
 * optional user-name argument. After that, loginEiditVieVisibility and mUser carry the mode and
 * the chosen user between clicks. The form registers itself as the listener for each auth and for
 * the DLUsersAdapter, so auth results and list picks or deletions come back through its override
 * methods. Login is passed to Plugin as a credential login with a digested password, a token login
 * for a stored user, a guest login or a third-party auth login.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KHAuth
import com.brinorel.mdeivy.wsrbe.KHAuthListener
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

/**
 * Passed as the listener to initAuths and to the DLUsersAdapter, so the KHAuthListener and
 * UsersAdapterListener overrides below are the only way auth and list events reach it.
 */
class ChangeUserForm(aActivity: QWActivity, aArgs: HashMap<String, Any>) : QYForm(aActivity), YQConstants,
        KHAuthListener, DLUsersAdapter.UsersAdapterListener {

    /**
     * Stored user shown in the header; the login button in header mode, the header click,
     * findPassword and deletedItem all act on it, and it stays null until initLoggedUsersUI,
     * selectItem or updateLoggedUserUI sets it.
     */
    private var mUser: LTUser? = null

    private val mLoggedUsersLayouyt: RelativeLayout
    private val usersListView: ListView
    private val listviewFooter: RelativeLayout
    private val listViewAdapter: DLUsersAdapter
    private lateinit var mAccountEditTextLayout: RelativeLayout
    private lateinit var mPassWordEditTextLayout: RelativeLayout
    private val mETUser: EditText
    private lateinit var mEtUserShowLoggedUsers: ImageView
    private val mETPwd: EditText

    /**
     * True while the account and password fields are shown and false while the stored-user header
     * is shown; the login button reads it to choose between credential login and token login.
     */
    private var loginEiditVieVisibility: Boolean = false

    private val loginButton: Button
    private val facebookButton: Button
    private val googleButton: Button
    private val guestButton: Button

    init {
        val window = window
        window!!.setBackgroundDrawableResource(R.drawable.mosdk_form_ui_no_color_bg_shape)
        val context = context
        setContentView(R.layout.haiwan_change_user_form_layout)
        // Sized after setContentView so the dialog window fills the screen instead of wrapping the
        // layout.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val canBack: Boolean = aActivity.canBack()
        initAuths(aActivity, this)

        //region preparing the back-button
        val backButton: ImageButton = findViewById(R.id.mosdk_id_back)
        backButton.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_arrow_back"))
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // when back navigation is unavailable.
        backButton.visibility = if (canBack) View.VISIBLE else View.INVISIBLE
        backButton.setOnClickListener { onBackPressed() }
        //endregion

        //region preparing the close-button
        val wsrbeu: WSRBEU = WSRBEU.shared()

        // In portrait the right close button calls onClose, which also cancels the pending login;
        // in landscape the other button only dismisses the activity.
        if (isPORTRAIT) {
            //region In case the screen-oriantation is portrait, the right-close-button is used
            val rightCloseButton: ImageButton = findViewById(R.id.hawai_form_right_close_button)
            rightCloseButton.setOnClickListener { onClose() }
            rightCloseButton.setBackground(DLImageTool.drawableNamed(context, "dl_v2_right_close_bg"))
            rightCloseButton.visibility = View.VISIBLE
            //endregion
        } else {
            //region In the case the screen-orientation is landscape, the other close-button is used
            val rightCloseButton: ImageButton = findViewById(R.id.hawai_form_right_close_button)
            rightCloseButton.visibility = View.GONE
            val closeButton: ImageButton = findViewById(R.id.haiwan_close_button)
            closeButton.setBackground(DLImageTool.drawableNamed(context, "dl_v2_close_bg"))
            closeButton.setOnClickListener { activity.dismiss() }
            //endregion
        }
        //endregion

        context.getPackageName()
        val plugin: Plugin? = Plugin.instance()

        mLoggedUsersLayouyt = findViewById(R.id.mosdk_login_form_logined_user_bg)
        usersListView = findViewById(R.id.mosdk_login_form_logined_users_list_view)
        // Inflated with no parent because ListView.addFooterView attaches it; the footer button
        // below switches to the edit fields.
        listviewFooter = LayoutInflater.from(context).inflate(R.layout.mosdk_login_form_logged_users_listview_footer_layout, null) as RelativeLayout
        listViewAdapter = DLUsersAdapter(usersListView, this, context)
        usersListView.adapter = listViewAdapter
        usersListView.addFooterView(listviewFooter)

        val showUserLayoutImagView: ImageView = findViewById(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        // Toggles the stored-users list open or closed and swaps the arrow image to match the new
        // state.
        showUserLayoutImagView.setOnClickListener(View.OnClickListener {
            if (usersListView.visibility == View.VISIBLE) {
                usersListView.visibility = View.GONE
                showUserLayoutImagView.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_show_logged_users"))
            } else {
                usersListView.visibility = View.VISIBLE
                usersListView.bringToFront()
                showUserLayoutImagView.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_hide_logged_users"))
            }
        })


        // This listener uses mAccountEditTextLayout and mEtUserShowLoggedUsers, which are lateinit
        // and assigned further down, so it is safe only because it runs on a click after the
        // constructor has finished.
        listviewFooter.findViewById<Button>(R.id.mosdk_login_form_logged_users_listview_footer_btn).setOnClickListener(View.OnClickListener {
            val plugin: Plugin = Plugin.instance()!!
            val usersCount: Int = plugin.usersCount
            // Switching to the edit fields for another account is allowed only up to 5 stored
            // users; with 6 or more, a localized limit message is shown and the view stays as it
            // is.
            if (usersCount <= 5) {

                mLoggedUsersLayouyt.visibility = View.GONE
                usersListView.visibility = View.GONE
                mAccountEditTextLayout.visibility = View.VISIBLE
                mAccountEditTextLayout.bringToFront()
                mPassWordEditTextLayout.visibility = View.VISIBLE
                mPassWordEditTextLayout.bringToFront()
                loginEiditVieVisibility = true
                mEtUserShowLoggedUsers.visibility = View.VISIBLE
                mEtUserShowLoggedUsers.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_show_logged_users"))
            } else {
                HWUtil.infoMessage(context, HWUtil.getLocalizedString(context, "mosdk_str_i_acc_num_limit"))
            }

        })

        mAccountEditTextLayout = findViewById<RelativeLayout>(R.id.mosdk_et_user_bg)
        mPassWordEditTextLayout = findViewById<RelativeLayout>(R.id.mosdk_et_pwd_bg)

        val accountTip: ImageView = findViewById(R.id.haiwan_form_bind_account_tip)
        accountTip.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_aviator"))

        val passwordTip: ImageView = findViewById(R.id.haiwan_form_bind_password1_tip)
        passwordTip.setImageBitmap(DLImageTool.bitmapNamed(context, "game_sdk_locker"))

        // Reuses the plugin fetched above; the non-null assertion throws here if Plugin.instance()
        // returned null.
        val usersCount: Int = plugin!!.usersCount

        mETUser = findViewById(HWUtil.getIdentifier(context, "mosdk_et_user"))
        mEtUserShowLoggedUsers = findViewById(R.id.mosdk_login_form_et_user_show_users_list_imageview)
        // The arrow beside the account field has a purpose only when stored users exist, so with 0
        // users it is hidden but still takes its space.
        mEtUserShowLoggedUsers.visibility = if (usersCount == 0) View.INVISIBLE else View.VISIBLE
        mEtUserShowLoggedUsers.setOnClickListener(View.OnClickListener {
            val opentype: Int = usersListView.visibility
            if (opentype == View.VISIBLE) {
                usersListView.visibility = View.GONE
                mEtUserShowLoggedUsers.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_show_logged_users"))
            } else {
                usersListView.visibility = View.VISIBLE
                usersListView.bringToFront()
                mEtUserShowLoggedUsers.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_hide_logged_users"))

            }
        })

        mETPwd = findViewById(HWUtil.getIdentifier(context, "mosdk_et_pwd"))
        // Starts the password field masked; setTypeface keeps the default font, since the password
        // variation otherwise switches TextView to monospace.
        mETPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        mETPwd.setTypeface(Typeface.DEFAULT)

        val pwHidenImageButton: ImageButton = findViewById(R.id.mosdk_et_pwd_imge_pw_visibility)
        pwHidenImageButton.setImageBitmap(DLImageTool.bitmapNamed(context, "mosdk_login_form_hide_password"))

        pwHidenImageButton.setOnClickListener(View.OnClickListener {
            // If the field is in any type other than plain text, which means the masked password
            // type, it becomes plain text and the password is shown; otherwise it goes back to
            // masked.
            if (InputType.TYPE_CLASS_TEXT != mETPwd.getInputType()) {
                mETPwd.setInputType(InputType.TYPE_CLASS_TEXT)
                pwHidenImageButton.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_show_password"))
            } else {
                mETPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                mETPwd.setTypeface(Typeface.DEFAULT)
                pwHidenImageButton.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_hide_password"))
            }
        })

        // The stored-user header is the starting mode only when users exist and no user name was
        // passed; a passed name, or no stored users, opens the edit fields, where the name is
        // prefilled.
        if (usersCount != 0 && aArgs.get("arg.user.name") == null) {
            loginEiditVieVisibility = false
            initLoggedUsersUI()
        } else {
            loginEiditVieVisibility = true
            initLoginUI(aArgs)

        }

        val joinButton: Button = findViewById(HWUtil.getIdentifier(context, "mosdk_id_join"))
        joinButton.setOnClickListener(View.OnClickListener {
            onJoin()
            WSRBEU.shared().sendCustomEventStatistics("signup");
        })


        loginButton = findViewById(HWUtil.getIdentifier(context, "mosdk_id_login"))
        loginButton.setBackground(DLImageTool.drawableNamed(context, "dl_v2_button_bg_blue_small"))
        loginButton.setEnabled(true)
        loginButton.setOnClickListener {
            // Edit-fields mode validates and submits the typed credentials; header mode token-logs
            // in the chosen stored user and does nothing when mUser is null.
            if (loginEiditVieVisibility)
                morliaAccountLogin(context)
            else {
                if (mUser == null) {
                    return@setOnClickListener
                }
                val plugin: Plugin = Plugin.instance()!!
                plugin.tokenLogin(activity, mUser)
            }
        }


        facebookButton = findViewById(R.id.mosdk_id_facebook_login_btn)
        facebookButton.setEnabled(true)
        facebookButton.setOnClickListener {
            loginWithFacebook(aActivity)
            WSRBEU.shared().sendCustomEventStatistics("fblogin");
        }

        val googleLoginRelativeLayout: RelativeLayout = findViewById<RelativeLayout>(R.id.mosdk_id_google_login_btn_bg)
        // The Google button's background layout and the button itself both start the Google auth
        // and send the same event.
        googleLoginRelativeLayout.setOnClickListener({
            loginWithGoogle(aActivity)
            WSRBEU.shared().sendCustomEventStatistics("gplogin");
        })

        googleButton = findViewById(R.id.mosdk_id_google_login_btn)
        googleButton.setEnabled(true)
        googleButton.setOnClickListener {
            loginWithGoogle(aActivity)
            WSRBEU.shared().sendCustomEventStatistics("gplogin");
        }

        guestButton = findViewById(HWUtil.getIdentifier(context, "mosdk_id_guest"))
        guestButton.setBackground(DLImageTool.drawableNamed(context, "dl_v2_button_bg_red_small"))
        guestButton.setEnabled(true)
        guestButton.setOnClickListener {
            onGuest()
            WSRBEU.shared().sendCustomEventStatistics("guestlogin");
        }

        val findPasswordButton: Button = findViewById(R.id.mosdk_id_find_password_btn)
        findPasswordButton.setOnClickListener(View.OnClickListener {
            findPassword()
        })
        var findPwVisible = wsrbeu.getValue("mosdk_login_page_find_pw_btn_visible")
        // The find-password button is hidden only when the configured value is exactly "N"; a
        // missing or other value shows it.
        if (findPwVisible !=null && "N" == findPwVisible)
        {
            findPasswordButton.visibility =View.INVISIBLE
        }else
        {
            findPasswordButton.visibility = View.VISIBLE
        }

        wsrbeu.sendCustomEventStatistics("login SDK");
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Gives every configured auth this form as its listener and initializes those not yet
     * initialized, passing the activity under all three context keys. A null listener makes it do
     * nothing.
     */
    fun initAuths(aActivity: QWActivity, aListener: KHAuthListener?) {
        if (aListener == null)
            return
        val wsrbeu = WSRBEU.shared()
        val ids = wsrbeu.getAuthIds()
        val ext = HashMap<String, Any>()
        ext.put("arg.fragment.activity", aActivity)
        ext.put("arg.activity", aActivity)
        ext.put("arg.context", aActivity)
        for (id in ids) {
            val auth = wsrbeu.getAuth(id)!!
            auth.setAuthListener(aListener)
            // stop at the first auth that is not initialized and fails to initialize
            if (!auth.authInited() && !auth.authInit(ext)) {
                // Auths after the first failed init are neither initialized nor given the
                // listener, so their results never reach this form.
                break
            }
        }
    }

    /**
     * Ignores the back key when the activity reports no back state, so the login dialog cannot be
     * left that way from its first screen.
     */
    override fun onBackPressed() {
        val canBack: Boolean = activity.canBack()
        if (!canBack) {
            return
        }
        activity.back()
    }

    override fun authLoginSuccess(aAuth: KHAuth?) {
        val plugin: Plugin = Plugin.instance()!!
        // Hands the successful auth to Plugin, which continues the login with it; a null auth
        // throws at the assertion.
        plugin.authLoginSuccess(activity, aAuth!!)

    }

    override fun authLoginFailure(aAuth: KHAuth?, aError: ZRError?) {
        // Only the Facebook and Google auth ids send a failure event; any other auth id fails
        // without sending one.
        val id = aAuth!!.authId()
        if(id=="auth.facebook")
        {
            WSRBEU.shared().sendCustomEventStatistics("fbloginfail")
        }
        else if(id=="auth.google")
        {
            WSRBEU.shared().sendCustomEventStatistics("gploginfail")
        }
    }

    override fun authLoginCancelled(aAuth: KHAuth?) {
        // A cancel sends the same failure event as a real failure, so the statistics count both
        // the same way.
        val id = aAuth!!.authId()
        if(id=="auth.facebook")
        {
            WSRBEU.shared().sendCustomEventStatistics("fbloginfail")
        }
        else if(id=="auth.google")
        {
            WSRBEU.shared().sendCustomEventStatistics("gploginfail")
        }
    }

    override fun authLogoutFailure(aAuth: KHAuth?, aError: ZRError?) {
    }

    /**
     * A sign-out asks nothing of the login form (logging in again with the signed-out auth fails).
     */
    override fun authLogoutSuccess(aAuth: KHAuth?) {
    }

    /**
     * Dismisses first and then tells Plugin to cancel, so the login is ended as well as the dialog
     * closed.
     */
    private fun onClose() {
        activity.dismiss()
        val plugin: Plugin = Plugin.instance()!!
        plugin.cancelLogin()
    }

    /**
     * Opens the registration form on the phone content type, with true passed as the third
     * argument of state.
     */
    private fun onJoin() {
        val formArgs = HashMap<String, Any>()
        formArgs.put("arg.content.type", FormContentType.Phone)
        activity.state(RegisterForm::class.java, formArgs, true)
    }

    /**
     * Does nothing when no login listener is registered on WSRBEU, so no login request is started
     * that no one would receive.
     */
    private fun login(aName: String?, aPassword: String?) {
        val listener = WSRBEU.shared().loginListener
        if (listener == null)
            return
        val plugin: Plugin = Plugin.instance()!!
        plugin.login(activity, aName, aPassword)
    }

    private fun onGuest() {
        val listener = WSRBEU.shared().loginListener
        if (listener == null)
            return
        val plugin: Plugin = Plugin.instance()!!
        plugin.guestLogin(activity)
    }

    /**
     * Shows the edit fields over the header and prefills the account field only with a non-empty
     * String argument; a non-String value becomes "" and leaves the field unchanged.
     */
    private fun initLoginUI(aArgs: HashMap<String, Any>) {
        val context: Context = context
        val userName: Any? = aArgs.get("arg.user.name");
        mLoggedUsersLayouyt.visibility = View.INVISIBLE
        mAccountEditTextLayout.visibility = View.VISIBLE
        mAccountEditTextLayout.bringToFront()
        mPassWordEditTextLayout.visibility = View.VISIBLE
        mPassWordEditTextLayout.bringToFront()
        val etUser: EditText = findViewById(HWUtil.getIdentifier(context, "mosdk_et_user"))
        if (null != userName)
        {
            var strUserName: String? = userName as? String
            if (strUserName == null)
                strUserName = ""
            if (strUserName.isNotEmpty()) {
                etUser.setText(strUserName)
            }
        }
    }

    /**
     * Shows the header for the user at index 0, the stored user that selectItem moves to the top,
     * and keeps the list collapsed; the assertion below throws if that user is null.
     */
    private fun initLoggedUsersUI() {
        mAccountEditTextLayout.visibility = View.INVISIBLE
        mPassWordEditTextLayout.visibility = View.INVISIBLE
        mLoggedUsersLayouyt.visibility = View.VISIBLE
        mLoggedUsersLayouyt.bringToFront()
        usersListView.visibility = View.GONE
        val context: Context = context
        val plugin: Plugin = Plugin.instance()!!
        val userAt: LTUser? = plugin.getUserAt(0)
        mUser = userAt
        val showLoggedUsersByImageView: ImageView = mLoggedUsersLayouyt.findViewById(R.id.mosdk_login_form_logined_user_item_tip_image)
        // This Facebook image stays when the user is a quick account with neither Facebook nor
        // Google bound, because no branch below replaces it.
        showLoggedUsersByImageView.setImageBitmap(DLImageTool.bitmapNamed(context, "mosdk_login_form_facebook_tip"))

        if (userAt!!.isGuestAccount) {
            showLoggedUsersByImageView.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_logged_user_avatar"))
        } else if (userAt.isQuickAccount) {
            if (userAt.isFacebookBound) {
                showLoggedUsersByImageView.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_facebook_tip"))
            } else if (userAt.isGoogleAccount) {
                showLoggedUsersByImageView.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_google_tip"))
            }
        } else {
            showLoggedUsersByImageView.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_logged_user_avatar"))
        }

        val showLoggedUsersAccountTextView: TextView = mLoggedUsersLayouyt.findViewById<View>(R.id.mosdk_login_form_logined_user_item_account_textview)
                as TextView
        // the display name has the form "name[id]"
        var displayName = HWUtil.getDisplayName(context, userAt)
        // For "bob[123]", split gives "bob" and "123]", the last character is dropped, and the
        // text reads "bobid:XS123".
        val strs: List<String> = displayName.split("[")
        var idStr: String = strs[1].toString();
        var userName: String = strs[0];
        idStr = idStr.substring(0, idStr.length -1)
        val showUserById = "$userName" + "id:" + "XS" + "$idStr"
        showLoggedUsersAccountTextView.setText(showUserById)

        showLoggedUsersAccountTextView.setOnClickListener({
            val userCount: Int = plugin.getUsersCount()
            if (1 > userCount) {
                return@setOnClickListener
            }

            // The header shows mUser, which selectItem changes.
            val loginUser = mUser ?: return@setOnClickListener

            plugin.tokenLogin(activity, loginUser)
        })
    }


    /**
     * Redraws the header icon and text from mUser with the same rules as initLoggedUsersUI, then
     * collapses the list and resets the arrow; it returns at once if mUser is null.
     */
    private fun changeUserAccount() {
        val user: LTUser? = mUser
        if (user == null) {
            return
        }
        val context: Context = context
        val showLoggedUsersByImageView: ImageView? = findViewById(R.id.mosdk_login_form_logined_user_item_tip_image)
        if (user.isGuestAccount) {
            showLoggedUsersByImageView!!.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_logged_user_avatar"))
        } else if (user.isQuickAccount) {
            if (user.isFacebookBound) {
                showLoggedUsersByImageView!!.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_facebook_tip"))
            } else if (user.isGoogleAccount) {
                showLoggedUsersByImageView!!.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_google_tip"))
            }
        } else {
            showLoggedUsersByImageView!!.setImageDrawable(HWUtil.getDrawable(context, "mosdk_login_form_logged_user_avatar"))
        }

        val showLoggedUsersAccountTextView: TextView? = findViewById<View>(R.id.mosdk_login_form_logined_user_item_account_textview)
                as TextView
        // the display name has the form "name[id]"
        val displayName = HWUtil.getDisplayName(context, mUser!!)
        val strs: List<String> = displayName.split("[")
        var idStr: String = strs[1].toString();
        var userName: String = strs[0];
        idStr = idStr.substring(0, idStr.length -1)
        showLoggedUsersAccountTextView!!.setText(userName + "id:XS" + idStr)
        usersListView.visibility = View.GONE
        val showUsersListImageView: ImageView = findViewById(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        showUsersListImageView.setImageBitmap(DLImageTool.bitmapNamed(context, "mosdk_login_form_show_logged_users"))
    }

    private fun morliaAccountLogin(aContext: Context) {
        // The lambda trims every character at or below a space, so "  bob \n" becomes "bob"; the
        // password is not trimmed, because spaces may be part of it.
        val user: String = mETUser.getText().toString().trim { it <= ' ' }
        val password: String = mETPwd.getText().toString()

        if (user.isEmpty()) {
            mETUser.requestFocus()
            HWUtil.infoMessageBS(aContext, "mosdk_str_i_acc_empty")
            return
        }

        if (!HWUtil.validUser(user)) {
            mETUser.requestFocus()
            HWUtil.infoMessageBS(aContext, "mosdk_str_i_invalid_acc")
            return
        }

        if (password.isEmpty()) {
            mETPwd.requestFocus()
            HWUtil.infoMessageBS(aContext, "mosdk_str_i_pwd_empty")
            return
        }
        // The digest is both validated and sent, so the plain password never goes to Plugin; a
        // failed check shows the combined account-or-password error.
        val digestPassword: String = HWUtil.digest(password)
        if (!HWUtil.validPassword(digestPassword)) {
            HWUtil.infoMessageBS(aContext, "mosdk_str_i_acc_or_pwd_error")
            return
        }
        login(user, digestPassword)
    }

    /**
     * Passes the auth registered under "auth.facebook" to Plugin, which is given a null auth if
     * none is registered under that id.
     */
    private fun loginWithFacebook(aActivity: QWActivity) {
        val fbAuth: KHAuth? = WSRBEU.shared().getAuth("auth.facebook")
        val plugin: Plugin = Plugin.instance()!!
        plugin.authLogin(aActivity, fbAuth)
    }

    private fun loginWithGoogle(aActivity: QWActivity) {
        val googleAuth: KHAuth? = WSRBEU.shared().getAuth("auth.google")
        val plugin: Plugin = Plugin.instance()!!
        plugin.authLogin(aActivity, googleAuth)
    }

    /**
     * Opens the check-code form for mUser with the phone content type, and does nothing while no
     * stored user is chosen.
     */
    private fun findPassword() {
        if (mUser != null) {
            val formArgs = HashMap<String, Any>()
            formArgs.put("arg.user", mUser!!)
            formArgs.put("arg.content.type", FormContentType.Phone)
            activity.state(GetCheckCodeForm::class.java, formArgs, true)
        }
    }


    /**
     * Opens the bind form only for a third-party stored user; any other user, or none, does
     * nothing.
     */
    private fun bindMorliaAccount() {
        if (mUser != null && mUser!!.isThirdAccount) {
            val formArgs = HashMap<String, Any>()
            formArgs.put("arg.user", mUser!!)
            formArgs.put("arg.content.type", FormContentType.Phone)
            activity.state(BindFrom::class.java, formArgs, true)
        }
    }

    /**
     * Deleting the current user reloads the header from the new top user. Any other deletion, or
     * one in the edit fields with no user chosen, only resets the arrow image.
     */
    override fun deletedItem(item: Int, deletedUser: LTUser) {
        val currentID = mUser?.getID()
        if (currentID == deletedUser!!.getID()) {
            updateLoggedUserUI()
        } else {
            val showUsersListImageView: ImageView = findViewById(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
            showUsersListImageView.setImageBitmap(DLImageTool.bitmapNamed(activity, "mosdk_login_form_show_logged_users"))
        }

    }

    /**
     * Moves the picked user to index 0 and refreshes the adapter, so the list order and the header
     * both follow the latest choice.
     */
    override fun selectItem(item: Int, selectUser: LTUser) {
        val plugin: Plugin = Plugin.instance()!!
        plugin.moveUserToTop(context, selectUser)
        listViewAdapter.notifyDataSetChanged()
        usersListView.visibility = View.GONE
        // Must be set before changeUserAccount, which reads mUser to redraw the header.
        mUser = selectUser


        // A pick made from the edit fields switches back to header mode, so the login button then
        // token-logs in the picked user.
        if (loginEiditVieVisibility) {
            mLoggedUsersLayouyt.visibility = View.VISIBLE
            mLoggedUsersLayouyt.bringToFront()
            mAccountEditTextLayout.visibility = View.INVISIBLE
            mPassWordEditTextLayout.visibility = View.INVISIBLE
            mEtUserShowLoggedUsers.visibility = View.INVISIBLE

            loginEiditVieVisibility = false
        }

        changeUserAccount()

    }

    /**
     * Reloads mUser from index 0; with no stored users left it falls back to the edit fields,
     * otherwise it shows the header and redraws it.
     */
    private fun updateLoggedUserUI() {
        val plugin: Plugin = Plugin.instance()!!
        mUser = plugin.getUserAt(0)
        if (mUser == null) {
            mLoggedUsersLayouyt.visibility = View.INVISIBLE
            mPassWordEditTextLayout.visibility = View.VISIBLE
            mAccountEditTextLayout.visibility = View.VISIBLE
            mPassWordEditTextLayout.bringToFront()
            mAccountEditTextLayout.bringToFront()
            loginEiditVieVisibility = true
        } else {
            mPassWordEditTextLayout.visibility = View.INVISIBLE
            mAccountEditTextLayout.visibility = View.INVISIBLE
            mLoggedUsersLayouyt.visibility = View.VISIBLE
            mLoggedUsersLayouyt.bringToFront()
            loginEiditVieVisibility = false
            changeUserAccount()

        }
    }

    /**
     * Turns the four login buttons back on; the constructor also enables them, so this matters
     * only after other code has disabled them.
     */
    fun setAllBtnSendersEnable() {
        guestButton.setEnabled(true)
        facebookButton.setEnabled(true)
        googleButton.setEnabled(true)
        loginButton.setEnabled(true)
    }

}
