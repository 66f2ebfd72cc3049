/*
 * Connects the host SDK's event bus to the AIHelp customer-support SDK. pluginInit reads three
 * configured values, initializes AIHelp at once only for game level ZERO, and registers this
 * object as an event listener. Login and game-user-info events rebuild the AIHelp user profile
 * from mUser, using the current server and role name or the pair saved earlier for that user id.
 * Show events go through showConversation or showFAQs. If AIHelp is not ready yet, those methods
 * start initialization and record the request in mShouldShowType, and onAIHelpInitialized replays
 * it with the stored activity and level 30.
 */
package com.brinorel.mdeivy.wsrbe.aihelp

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.TLGameLevel
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ptkj.Defaults
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import net.aihelp.config.ApiConfig
import net.aihelp.config.ConversationConfig
import net.aihelp.config.FaqConfig
import net.aihelp.config.UserConfig
import net.aihelp.config.enums.ConversationIntent
import net.aihelp.config.enums.ShowConversationMoment
import net.aihelp.init.AIHelpSupport
import net.aihelp.ui.listener.OnAIHelpInitializedCallback

class Plugin : LMPlugin, YQConstants, KGEventListener, OnAIHelpInitializedCallback {
    /**
     * Set only by onAIHelpInitialized; both show methods check it before doing any work.
     */
    private var mIsinit = false
    /**
     * Pending show request: 0 means none, 1 means conversation, 2 means FAQ. Each show that runs
     * resets it to 0.
     */
    private var mShouldShowType = 0
    /**
     * These three are assigned in pluginInit before AIHelpInit reads them; calling a show method
     * before a successful pluginInit throws UninitializedPropertyAccessException.
     */
    private lateinit var mAppId: String
    private lateinit var mAppKey: String
    private lateinit var mDomainName: String
    /**
     * Assigned by the login and game-user-info events; updateAihelpUserConfig reads it and needs
     * it to be set first.
     */
    private lateinit var mUser: LTUser
    /**
     * Holds the last activity from a show event so the init callback can reuse it.
     */
    private var mActivity: Activity? = null
    //设置过游戏账户信息
    private var mIsGameUserinforSetup = false

    override fun pluginId(): String = "com.brinorel.mdeivy.wsrbe.aihelp.Plugin"

    override fun pluginName(): String = "aihelp"

    override fun pluginVersion(): String? = null

    override fun pluginInVersion(): String? = null

    override fun pluginActived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?) {

    }

    /**
     * Returns false without registering a listener if any of the three values is null or empty.
     */
    override fun pluginInit(aContext: Context?): Boolean {
        val wsrbeu = WSRBEU.shared()
        val aihelpAppId = wsrbeu.getValue("mosdk_aihelp_api_id")
        val aihelpAppKey = wsrbeu.getValue("mosdk_aihelp_api_key")
        val aihelpDomain = wsrbeu.getValue("mosdk_aihelp_domain_name")
        if (aihelpAppId.isNullOrEmpty() || aihelpAppKey.isNullOrEmpty() ||
                aihelpDomain.isNullOrEmpty()) {
            return false
        }
        mAppId = aihelpAppId
        mAppKey = aihelpAppKey
        mDomainName = aihelpDomain

        // At other levels AIHelp is not initialized until the first show request.
        if (wsrbeu.getSDkGameLevel() == TLGameLevel.ZERO) {
            AIHelpInit()
        }
        return init()
    }

    override fun pluginDestory() {
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
        return false
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        return false
    }

    /**
     * A null event throws at the !! operator. The method returns true only for the two show
     * events, so every other event returns false.
     */
    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        val name = aEvent!!.name
        if (name == null || name.isEmpty()) {
            return false
        }

        when(name) {
            "event.platform.billing.userHasLogged" -> {
                // The cast throws ClassCastException unless the argument is a QWActivity.
                val activity = aEvent.get("arg.activity") as QWActivity
                mUser = aEvent.get("arg.user") as LTUser
                // The game user info submitted before belongs to the player logged in before.
                mIsGameUserinforSetup = false
                val context = activity.applicationContext
                updateAihelpUserConfig(context)
                return false
            }

            "mosdk_evetnt_game_user_infor_has_been_setted_up" -> {
                mIsGameUserinforSetup = true
                val context = aEvent.get("arg.context") as Context
                // Before login there is no user yet; the login clears the flag again.
                mUser = aEvent.get("arg.user") as? LTUser ?: return false
                updateAihelpUserConfig(context)
                return false
            }

            "event.platform.aihelp.startConversation" -> {
                // Stored before showing, because if init is still pending the callback shows with
                // this activity later.
                mActivity = aEvent.get("arg_aihelp_activity") as Activity
                showConversation(mActivity, 30)
            }
            "event.platform.aihelp.showHelpCenter" -> {
                mActivity = aEvent.get("arg_aihelp_activity") as Activity
                showFAQs(mActivity, 30)
            }
            else -> return false
        }
        return true
    }

    /**
     * Builds one of three profiles: id, server and name from the live game info; id plus the pair
     * saved for this id; or the id alone.
     */
    private fun updateAihelpUserConfig(aContext: Context) {
        val userId = mUser.id
        val userConfig = if (mIsGameUserinforSetup) {
            val serverId = WSRBEU.shared().getmGameServer()
            val userName = WSRBEU.shared().getmGameRoleName()
            val gameUserConfig = UserConfig.Builder()
                    .setUserId(userId)
                    .setServerId(serverId)
                    .setUserName(userName)
                    .build()

            // The builder receives serverId and userName even when they are null, but only a
            // complete pair is saved for later lookups.
            if (serverId != null && userName != null) {
                Defaults.setGameUserInfor(aContext, serverId, userName, userId)
            }
            gameUserConfig
        } else {
            /**尝试利用userId找到server & userName */
            val config = Defaults.getGameUserInfor(aContext, userId)
            if (config != null) {
                // The saved pair holds the server id first and the user name second, the order in
                // which setGameUserInfor is given them.
                val serverId = config.first
                val userName = config.second
                UserConfig.Builder()
                        .setUserId(userId)
                        .setServerId(serverId)
                        .setUserName(userName)
                        .build()
            } else {
                UserConfig.Builder()
                        .setUserId(userId)
                        .build()
            }
        }
        // Runs on every login or game-info event, so the profile AIHelp holds follows the latest
        // of them.
        AIHelpSupport.updateUserInfo(userConfig)
    }

    private fun init() : Boolean {
        val wsrbeu = WSRBEU.shared()
        // The listener is added only here, so events arrive only after pluginInit succeeds; the
        // method always returns true.
        wsrbeu.addListener(this)
        return true
    }

    private fun AIHelpInit() {
        AIHelpSupport.enableLogging(true)
        val context = WSRBEU.shared().getApplication() as Context
        // Each show request made before the callback arrives calls AIHelpInit again.
        AIHelpSupport.init(context, mAppKey, mDomainName, mAppId)
        // init Callback
        AIHelpSupport.setOnAIHelpInitializedCallback(this)
    }

    fun showConversation(activity: Activity?, level: Int = 0) {
        if (!mIsinit) {
            AIHelpInit()
            mShouldShowType = 1
            return
        }
        val builder = ConversationConfig.Builder()
        // Level picks the conversation intent. For example, level 30 falls in 21..49 and gets
        // BOT_SUPPORT. Levels 50 and below 21 set no intent.
        if (level in 21..49) {
            builder.setConversationIntent(ConversationIntent.BOT_SUPPORT)
            // Let HumanSupport Display Always (For Bot Intent)
            builder.setAlwaysShowHumanSupportButtonInBotPage(true)
        } else if(level > 50){
            builder.setConversationIntent(ConversationIntent.HUMAN_SUPPORT)

            // Set WelcomeMessage(Only For HumanSupport)
            builder.setWelcomeMessage("THIS IS YOUR SPECIAL WELCOME MESSAGE")
        }
        val config = ApiConfig
                .Builder()
                .setEntranceId("E002")
                .setWelcomeMessage("welcome!.")
                .build()

        // Opens the entrance given in the ApiConfig built just above.
        AIHelpSupport.show(config)

        // Clears any pending request so a later init callback does not show it again.
        mShouldShowType = 0
    }

    fun showFAQs(activity: Activity?, level: Int = 0) {
        if (!mIsinit) {
            AIHelpInit()
            mShouldShowType = 2
            return
        }
        val builder = FaqConfig.Builder()
        val conversationConfigBuilder = ConversationConfig.Builder()
        // Example: level 30 fails level < 20, passes level < 50, and so gets ALWAYS with the
        // human-support button on bot pages.
        if (level < 20) {
            builder.setShowConversationMoment(ShowConversationMoment.AFTER_MARKING_UNHELPFUL)
        } else if (level < 50){
            builder.setShowConversationMoment(ShowConversationMoment.ALWAYS)
            // Let HumanSupport Display Always (For Bot Intent)
            conversationConfigBuilder.setAlwaysShowHumanSupportButtonInBotPage(true)
            builder.setConversationConfig(conversationConfigBuilder.build())
        }else {
            builder.setShowConversationMoment(ShowConversationMoment.ALWAYS)
            conversationConfigBuilder.setConversationIntent(ConversationIntent.HUMAN_SUPPORT)
            // Set WelcomeMessage(Only For HumanSupport)
            conversationConfigBuilder.setWelcomeMessage("THIS IS YOUR SPECIAL WELCOME MESSAGE")
            builder.setConversationConfig(conversationConfigBuilder.build())
        }
        // Opens the FAQ entrance by its id.
        AIHelpSupport.show("E001")
        mShouldShowType = 0
    }
    /** AIHelp init callback */
    override fun onAIHelpInitialized(isSuccess: Boolean, message: String) {
        // mIsinit becomes true whatever isSuccess is, so later show calls skip initialization.
        AIHelpSupport.enableLogging(true)
        mIsinit = true

        // Because mIsinit is now true, the replayed call shows at once and resets mShouldShowType
        // to 0.
        when(mShouldShowType) {
            1 -> showConversation(mActivity, 30)
            2 -> showFAQs(mActivity, 30)
        }
    }
}
