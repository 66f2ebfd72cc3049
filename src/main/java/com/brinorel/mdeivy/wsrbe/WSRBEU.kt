/*
 * Acts as the process-wide entry point, reached through shared(), for locale handling, login,
 * purchases, sharing, floating window, help centre and statistics. Most public calls build a
 * KGEvent with named arguments and pass it to trigger, which offers it to the registered
 * KGEventListener objects in registration order until one returns true; query methods such as
 * getUser read their answer back out of the same event. Plugins are created by reflection from a
 * fixed name-to-class table, stored in mPlugins and given lifecycle, activity-result and
 * new-intent calls. ApplicationInit(app) must succeed first, because it stores the Application and
 * loads gamecore and resourceloader; ApplicationInit(aClient, aProgress) then sets the locale and
 * loads and initialises the rest. Slots add asynchronous, id-addressed message delivery through
 * SlotHandler.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Message
import android.view.View

import com.brinorel.mdeivy.wsrbe.gamecore.Plugin
import com.brinorel.mdeivy.wsrbe.gamecore.ZRGameCoreListener
import com.brinorel.mdeivy.wsrbe.ptkj.Defaults
import com.brinorel.mdeivy.wsrbe.sc.MOClient
import com.brinorel.mdeivy.wsrbe.ui.QWActivity

import java.util.Locale
import java.util.Vector

class WSRBEU private constructor() : YQConstants {

    /**
     * Read by getValue, getSDKDeviceID, getSDkGameLevel and isRequestSuccessfully; getValue
     * returns null while it is unset, while getSDkGameLevel requires it to be set.
     */
    @JvmField
    var aasClient: MOClient? = null

    /**
     * 应用程序
     */
    private var application: Application? = null

    /**
     * 回调函数
     */
    var initListener: QKInitCallBack? = null
        /**
         * These callback properties can be read anywhere but are written only through the matching
         * set...Delegate methods; googleServerSetupListener is written by the two-argument
         * ApplicationInit.
         */
        private set
    var loginListener: QYLoginCallBack? = null
        private set
    var logoutListener: TBLogoutCallBack? = null
        private set
    var tradeListener: QZTradeDelegate? = null
        private set

    /**
     * Only stored and returned by setBindDelegate and getBindDelegate.
     */
    private var bindDelegate: NHWAccountBindDelegate? = null


    var shareListener: MKShareDelegate? = null
        private set

    /**
     * Written by setmGameCoreListener and returned by getmGameControlListener; nothing else in
     * this class reads it.
     */
    private var mGameControlListener: ZRGameCoreListener? = null

    /**
     * Google 服务状态回调
     */
    var googleServerSetupListener: RJGoogleStatusListener? = null
        private set
    /**
     * 游戏用户信息
     */
    private var mGameRoleId: String? = null
    /**
     * Set together by submitGameUserInfor; purchaseProduct fails with code 300407 when either the
     * server or the role name is null or empty.
     */
    private var mGameServer: String? = null
    private var mGameRoleName: String? = null

    /**
     * 安卓日志状态
     */
    @JvmField
    var isSdkLogEnable = false

    // / <summary>
    // / 接口地址
    // / </summary>
    private var mMorliaHost: String? = null
    /**
     * Loaded from localized resources at the end of ApplicationInit(app); until then the port is 0
     * and the host is null.
     */
    private var mMorliaPort = 0

    // / <summary>
    // / 支持的语言
    // / </summary>
    val locales =
            arrayOf("en", "zh-Hans", "zh-Hant", "th-TH", "de-DE", "fr-CA", "ko-KR", "ja-JP")

    // / <summary>
    // / 语言
    // / </summary>
    private var mLocale = ""
    /**
     * Dispatch order is registration order, and trigger stops at the first listener that returns
     * true, so listeners added earlier take precedence.
     */
    private val mEventListeners = Vector<KGEventListener>()
    /**
     * Built when the singleton is created; the no-argument Handler constructor binds it to the
     * Looper of that thread, so slot messages are handled there.
     */
    private val mSlotHandler = SlotHandler()
    /**
     * This map and mSlotsByIndex hold the same Slot objects, keyed by id and by index;
     * slotRegister and slotUnregister update both.
     */
    private val mSlots = HashMap<String, Slot>()
    private val mSlotsByIndex = HashMap<Int, Slot>()
    /**
     * Next index handed to a new slot; it starts at 1000 and only grows. Re-registering an
     * existing id keeps the slot's old index.
     */
    private var mSlotIndex = 1000
    /**
     * Keyed by pluginId(); the lookups elsewhere in this class pass full class names.
     */
    private val mPlugins = HashMap<String, LMPlugin>()
    /**
     * Keyed by authId(); a second auth with the same id replaces the first.
     */
    private val mAuths = HashMap<String, KHAuth>()
    /**
     * The first share registered for a type is kept; setShare rejects later ones.
     */
    private val mShares = HashMap<QDShareType, MKShare>()
    /**
     * loadPlugin reports these names as loaded without creating any instance.
     */
    private val mIgnorelugin = setOf<String>("helpshft")

    /**
     * Public and mutable; setBillings overwrites any entry already stored for a type.
     */
    val billings: MutableMap<KHBillingType, KHBilling> = HashMap()

    // / <summary>
    // / 主Activity的名称
    // / </summary>
    var mainActivityName = ""
        /**
         * Holds the class name of the launch intent's component, set by ApplicationInit(app) only
         * after all of its checks pass.
         */
        private set

    //初始化接口回调
    private val alCallbacks = NHPlatformALC()

    //玩家信息
    private val playerInfo = HashMap<String, String>()

    /**
     * 交易管理器
     */
    val transfer = KHTransfer()
    //公告完成后是否可以点击浮点
    private var floatwindowItemCanBeShown = true

    @JvmField
    var isAuthorize = false

    // / <summary>
    // / 获取系统语言
    // / </summary>
    // / <param name="aContext"></param>
    // / <returns></returns>
    private fun getSystemlanguage(aContext: Context): String {
        var locale: Locale? = null
        // On API 24 and above the first entry of the default locale list is used; older versions
        // read the single process default.
        locale = if (Build.VERSION.SDK_INT >= 24) {
            LocaleList.getDefault().get(0)
        } else {
            Locale.getDefault()
        }
        // Here the resource value is returned as is, without the empty-to-"en" fallback applied at
        // the end.
        if (locale == null) {
            return HWUtil.getLocalizedString(aContext, "mosdk_default_locale")
        }
        val language = locale.language
        val country = locale.country
        var ret = ""
        // Any Chinese locale defaults to "zh-Hant", and only country "CN" switches it, e.g. zh-CN
        // gives "zh-Hans", while zh-TW or zh with no country gives "zh-Hant".
        if ("zh" == language) {
            ret = "zh-Hant"
            if (country != null) {
                when (country) {
                    "CN" // 中国大陆
                    -> ret = "zh-Hans"
                    "TW" // 中国台湾
                        , "HK" // 中国香港
                        , "MO" // 中国澳门
                        , "SG" // 新加坡
                    -> ret = "zh-Hant"
                }
            }
        } else if (Locale.ENGLISH.language == language) {
            ret = "en"
        } else if (Locale("ko").language == language) {
            ret = "ko-KR"
        } else if (Locale("de").language == language) {
            ret = "de-DE"
        } else if (Locale("fr").language == language) {
            ret = "fr-CA"
        } else if (Locale("th").language == language) {
            ret = "th-TH"
        } else {
            // Languages with no branch above, Japanese included, take the "mosdk_default_locale"
            // resource; if that is empty the method returns "en".
            ret = HWUtil.getLocalizedString(aContext, "mosdk_default_locale")
        }
        // 美国: en
        // 韩国: ko
        // 德国: de
        // 法国: fr
        // 泰国: th
        return if (ret.isEmpty()) "en" else ret
    }

    // / <summary>
    // / 根据一个字符串获取Locale
    // / </summary>
    // / <param name="aValue"></param>
    // / <returns></returns>
    fun getLocaleWithMoLanguageCode(aValue: String?): Locale? {
        if (aValue == null || aValue.isEmpty()) {
            return null
        }
        // A non-empty code that matches no branch falls back to English, e.g. "pt-BR" gives
        // Locale.ENGLISH; "fr-CA" gives plain Locale.FRENCH with no country.
        var locale = Locale.ENGLISH
        when (aValue) {
            "zh-Hans" -> locale = Locale.SIMPLIFIED_CHINESE
            "zh-Hant" -> locale = Locale.TRADITIONAL_CHINESE
            "en" -> locale = Locale.ENGLISH
            "ko-KR" -> locale = Locale.KOREA
            "de-DE" -> locale = Locale.GERMAN
            "fr-CA" -> locale = Locale.FRENCH
            "th-TH" -> locale = Locale("th")
            "ja-JP" -> locale = Locale.JAPAN
        }
        return locale
    }

    // / <summary>
    // / 当语言转换回调时要更新语言和UI
    // / </summary>
    // / <param name="newConfig"></param>
    // / <param name="context"></param>
    fun onConfigurationChanged(newConfig: Configuration?, context: Context) {
        // newConfig is not read; the code is recomputed from the current default locale. On API
        // levels below 24 that default is the one setLocale last wrote, not necessarily the device
        // setting.
        val language = getSystemlanguage(context)
        setLocale(language)
    }

    fun getLocale(): String {
        // Reads the client's "mosdk_locale" value rather than mLocale; returns "en" when the
        // client is unset or the key is missing.
        val locale = getValue("mosdk_locale") ?: return "en"

        return locale
    }

    /**
     * Returns without effect for an empty code or before ApplicationInit(app) has stored the
     * Application.
     */
    fun setLocale(aValue: String?) {
        if (aValue == null || aValue.isEmpty()) {
            return
        }
        val locale = getLocaleWithMoLanguageCode(aValue) ?: return
        val app = application ?: return
        val language = Locale.getDefault().language
        val country = Locale.getDefault().country
        // Changes the process-wide default, so every later Locale.getDefault() caller,
        // getSystemlanguage included on older API levels, sees the new locale.
        Locale.setDefault(locale)
        mLocale = aValue
        // Only below API 24 is the Application's resource configuration rewritten here; on newer
        // versions just the default locale and mLocale change.
        if (Build.VERSION.SDK_INT < 24) {
            val res = app.resources
            val conf = res.configuration
            val dm = res.displayMetrics
            conf.setLocale(locale)
            @Suppress("DEPRECATION")
            res.updateConfiguration(conf, dm)
        }
    }


    /**
     * 获取用户设置的语言
     */
    fun getSetUpLanguage(aContext: Context): String {
        // A language stored through Defaults takes priority; the system-derived code is used only
        // when nothing is stored.
        var setUpLanguage = Defaults.getSDkSetUpLanguage(aContext)
        if (setUpLanguage.isEmpty()) {
            setUpLanguage = getSystemlanguage(aContext)
        }
        return setUpLanguage
    }


    // / <summary>
    // / 应用程序初始化
    // / </summary>
    // / <param name="app"></param>
    fun ApplicationInit(app: Application?) {
        // Each failure goes through initFailure, which does nothing unless setInitDelegate was
        // called before this method.
        if (app == null) {
            this.initFailure("Invalid application")
            return
        }
        val aContext = app.applicationContext
        if (aContext == null) {
            this.initFailure("Invalid application context")
            return
        }
        val pm = app.packageManager
        val intent = pm.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            this.initFailure("Failed to get the launch intent")
            return
        }
        val componentName = intent.component
        if (componentName == null) {
            this.initFailure("Failed to get the intent component name")
            return
        }
        var name: String = componentName!!.className ?: ""
        if (name.isEmpty()) {
            this.initFailure("Invalid main activity name")
            return
        }
        // These assignments happen only after every check has passed, so a failed call leaves
        // application null, and setLocale, sendCustomEventStatistics and the client-based
        // ApplicationInit then cannot use it.
        mainActivityName = name
        application = app
        // 交易管理器
        transfer.init(this)

        // The callback helper is initialised before its RSA file is loaded from the application
        // context.
        alCallbacks.init(this)
        alCallbacks.loadRsaFile(aContext!!)
        // The package name and version fill the shared HTTP headers; setLogStatus later compares
        // versionName against the configured list.
        val http = QEHttpHeaders.instance()
        if (http != null) {
            http.pname = app.packageName
            var packageInfo: PackageInfo? = null
            try {
                // A failing lookup is swallowed, which leaves the header version fields as they
                // were.
                packageInfo = pm.getPackageInfo(
                        app.packageName,
                        0
                )
            } catch (e: Exception) {

            }

            if (packageInfo != null) {
                http.versionCode = packageInfo.versionCode.toString()
                http.versionName = packageInfo.versionName
            }
        }
        // gamecore and resourceloader are loaded and initialised here, ahead of the client-driven
        // plugin loading; initPlugins later skips them so pluginInit is not called twice.
        if (this.loadPlugin("gamecore")) {
            val plugin = this.getPlugin("com.brinorel.mdeivy.wsrbe.gamecore.Plugin")
            plugin!!.pluginInit(aContext)
        }
        if (this.loadPlugin("resourceloader")) {
            val plugin = this.getPlugin("com.brinorel.mdeivy.wsrbe.resourceloader.Plugin")
            plugin!!.pluginInit(aContext)
        }
        // Host and port are read only after plugin setup and are exposed through getmRequestHost
        // and getmRequestPort.
        mMorliaHost = HWUtil.getLocalizedString(app.applicationContext, "mosdk_morlia_host")
        mMorliaPort = HWUtil.getInteger(app.applicationContext, "mosdk_morlia_port")
    }

    fun ApplicationInit(app: Application?, aListener: RJGoogleStatusListener?) {
        // Set before initialisation so it is already in place while ApplicationInit(app) runs.
        this.googleServerSetupListener = aListener
        this.ApplicationInit(app)
    }

    // / <summary>
    // / 从服务器获取状态信息
    // / </summary>
    // / <param name="aActivity"></param>
    fun getStatusInforFromServer(aActivity: Activity?) {
        // Like the flow-control methods below, this only broadcasts an event carrying the
        // activity; whatever follows depends on the registered listeners.
        val aEvent = KGEvent(this, "event.platform.get.server.status")
        aEvent.put("arg.activity", aActivity)
        trigger(aEvent)
    }

    // / <summary>
    // / 队列调到服务器0执行
    // / </summary>
    // / <param name="aActivity"></param>
    fun applicationShouldGoToServer0(aActivity: Activity?) {
        val aEvent = KGEvent(this, "event.platform.should.goto.server0")
        aEvent.put("arg.activity", aActivity)
        trigger(aEvent)
    }

    // / <summary>
    // / 控制游戏流程
    // / </summary>
    // / <param name="aActivity"></param>
    fun gameFlowIsUnderControl(aActivity: Activity?) {
        val aEvent = KGEvent(this, "event.platform.game.flow.under.control")
        aEvent.put("arg.activity", aActivity)
        trigger(aEvent)
    }

    // / <summary>
    // / 放开场景流程的限制。可以跳转游戏的服务器选择界面。
    // / </summary>
    // / <param name="aActivity"></param>
    fun gameFlowIsWithoutControl(aActivity: Activity?) {
        val aEvent = KGEvent(this, "event.platform.game.flow.without.control")
        aEvent.put("arg.activity", aActivity)
        trigger(aEvent)
    }

    // / <summary>
    // / 开始同步请求
    // / </summary>
    // / <param name="aActivity"></param>
    fun startSyncRequest(aActivity: Activity?) {
        // Handed straight to the callback helper with no event dispatch.
        alCallbacks.startSyncRequest(aActivity)
    }

    // / <summary>
    // / 应用程序销毁
    // / </summary>
    fun applicationDestroy() {
        // Tears down the callback helper before the transfer manager, the reverse of the order in
        // ApplicationInit(app).
        this.alCallbacks.destroy(this)
        this.transfer.destroy(this)
    }

    fun attachBaseContext(context: Context): Context {
        // Uses the system-derived code, not the stored preference, and returns the original
        // context when no locale results or the helper returns null.
        val language = getSystemlanguage(context)
        var locale = getLocaleWithMoLanguageCode(language) ?: return context

        return HWAppLanguageUtils.attachBaseContext(context, locale)
                ?: return context
    }

    /**
     * 添加事件监听
     * @param aListener 侦听器对象
     */
    fun addListener(aListener: KGEventListener?) {
        if (null == aListener) {
            return
        }
        // Duplicates are not checked, so a listener added twice receives each event twice unless
        // its first call returns true.
        mEventListeners.addElement(aListener)
    }

    /**
     * 取消事件监听
     * @param aListener 侦听器对象
     */
    fun removeListener(aListener: KGEventListener?) {
        if (null == aListener) {
            return
        }
        // removeElement drops only the first matching entry, so a listener added twice needs two
        // calls.
        mEventListeners.removeElement(aListener)
    }

    /**
     * 事件触发
     * @param aEvent 事件
     */
    fun trigger(aEvent: KGEvent?) {
        if (null == aEvent) {
            return
        }

        val count = mEventListeners.size

        for (v in 0..count - 1) {
            // A true return ends dispatch, so listeners later in the list never see the event;
            // query events such as "event.platform.user" depend on some listener filling the event
            // before this happens.
            if (mEventListeners.elementAt(v).eventTriggered(aEvent)) {
                break
            }
        }
    }

    /**
     * 槽注册
     * @param aId 槽ID
     * @param aListener 回调侦听器
     * @return 是否注册成功
     */
    fun slotRegister(aId: String?, aListener: MOSlotListener?): Boolean {
        // Re-registering an id replaces only its listener. For example, "a" gets index 1000 and
        // "b" gets 1001, and registering "a" again keeps index 1000.
        if (aId == null || aId.isEmpty() || aListener == null) {
            return false
        }
        if (mSlots.containsKey(aId)) {
            val slot = mSlots[aId]
            slot!!.mListener = aListener
        } else {
            val index = mSlotIndex++
            val slot = Slot()
            slot.mIndex = index
            slot.mId = aId
            slot.mListener = aListener
            mSlots.put(aId, slot)
            mSlotsByIndex.put(index, slot)
        }
        return true
    }

    /**
     * 槽注销
     * @param aId 槽ID
     */
    fun slotUnregister(aId: String?) {
        if (aId == null || aId.isEmpty()) {
            return
        }
        val slot = mSlots[aId] ?: return
        // The slot must leave both maps together. Otherwise mSlotsByIndex would keep routing
        // messages to a slot that can no longer be looked up by id.
        mSlots.remove(slot.mId)
        mSlotsByIndex.remove(slot.mIndex)
    }

    /**
     * 槽消息（忽略同步/异步）
     * @param aId 槽ID
     * @return 是否触发成功
     */
    fun slotMessage(aId: String?, aArgs: Map<String, Any?>?): Boolean {
        // Returns true once the message is queued, not when it is handled; an unknown id returns
        // false and sends nothing.
        if (aId == null || aId.isEmpty()) {
            return false
        }
        val slot = mSlots[aId] ?: return false
        // Delivery is asynchronous. Only the integer index travels in msg.what; the handler maps
        // it back to the slot through mSlotsByIndex. If the slot is unregistered before the message
        // is handled, the lookup finds nothing and the message is dropped.
        val msg = Message.obtain(mSlotHandler)
        msg.what = slot.mIndex
        msg.obj = aArgs
        msg.sendToTarget()
        return true
    }

    /**
     * 槽是否存在
     * @param aId 槽ID
     * @return 槽是否存在
     */
    fun sloExists(aId: String?): Boolean {
        // Checks registration by id only; it says nothing about pending messages.
        if (aId == null || aId.isEmpty()) {
            return false
        }
        return mSlots.containsKey(aId)
    }

    /**
     * 获取键值（静默模式，无日志）
     * @param aKey 键
     * @return 返回非空才使用
     */
    fun getValue(aKey: String?): String? {
        // Quiet lookup: an empty key or an unset client yields null instead of an error.
        if (aKey == null || aKey.isEmpty()) {
            return null
        }
        val aasClient = aasClient ?: return null
        return aasClient.getValue(aKey)

    }

    /**
     * seconds to redo phone check code
     *
     * @return the count down seconds
     */
    fun phoneCheckCodeCountTime(): Int {
        // Defaults to 30 seconds when the key is missing or empty; a non-numeric value makes toInt
        // throw NumberFormatException.
        val time = WSRBEU.shared().getValue("mosdk_phone_check_code_count_down")
        return if (null != time && !time.isEmpty()) {
            time.toInt()
        } else 30
    }

    /**
     * 获取 bool 类型参数
     * @param aKey 键
     * @param aDef 默认值
     * @return 值
     */
    fun getBoolean(aKey: String?, aDef: Boolean): Boolean {
        val v = getValue(aKey)
        if (v == null || v.isEmpty()) {
            return aDef
        }
        // Only these six spellings count as true, and any other non-empty value, e.g. "1" or
        // "Yes", gives false rather than aDef.
        val yes = listOf("Y", "y", "YES", "yes", "TRUE", "true")
        return yes.contains(v)
    }

    /**
     * 获取整型参数
     * @param aKey 键
     * @param aDef 默认值
     * @return 值
     */
    fun getInt(aKey: String?, aDef: Int): Int {
        val v = getValue(aKey)
        if (v == null || v.isEmpty()) {
            return aDef
        }
        // Parsing is handed to HWUtil.intValue, which also receives aDef.
        return HWUtil.intValue(v, aDef)
    }

    /**
     * 添加插件，如果已经存在插件返回 false
     * @param aPlugin 插件
     * @return 是否添加成功
     */
    private fun addPlugin(aPlugin: LMPlugin): Boolean {
        // The first plugin with a given id is kept; a second load of the same plugin returns false
        // here, which makes loadPlugin report failure.
        val pid = aPlugin.pluginId()!!
        if (mPlugins.containsKey(pid)) {
            return false
        }
        mPlugins.put(pid, aPlugin)
        return true
    }

    /**
     * 移除插件
     * @param aPlugin 插件
     */
    fun removePlugin(aPlugin: LMPlugin?) {
        if (aPlugin == null) {
            return
        }
        // Delegates to the id-based overload, which ignores a null or empty id.
        removePlugin(aPlugin.pluginId())
    }

    /**
     * 移除插件
     * @param aId 插件ID
     */
    fun removePlugin(aId: String?) {
        if (aId == null || aId.isEmpty()) {
            return
        }
        mPlugins.remove(aId)
    }

    /**
     * 获取插件
     * @param aId        插件ID
     * @return 插件
     */
    fun getPlugin(aId: String): LMPlugin? {
        // Plain map lookup; several callers apply !! to the result, so they require the plugin to
        // have been loaded.
        return mPlugins[aId]
    }

    /**
     * 是否存在插件
     * @param aId 插件ID
     * @return 是否存在
     */
    fun hasPlugin(aId: String): Boolean {
        return mPlugins.containsKey(aId)
    }

    /**
     * 获取插件数量
     * @return 插件个数
     */
    fun getPluginsCount(): Int {
        return mPlugins.size
    }

    /**
     * 获取插件Id列表
     * @return 插件Id
     */
    fun getPluginIds(): Array<String> {
        // Returns a copy of the current ids; later plugin changes do not affect the array.
        return mPlugins.keys.toTypedArray()
    }

    /**
     * 添加认证，已存在时覆盖
     * @param aAuth 认证
     * @return 是否添加成功
     */
    fun addAuth(aAuth: KHAuth?): Boolean {
        if (aAuth == null) {
            return false
        }
        // An existing auth with the same id is replaced and true is still returned.
        val aid = aAuth.authId()!!
        mAuths.put(aid, aAuth)
        return true
    }

    /**
     * 移除认证
     * @param aAuth 认证
     */
    fun removeAuth(aAuth: KHAuth?) {
        if (aAuth == null) {
            return
        }
        removeAuth(aAuth.authId())
    }

    /**
     * 移除认证
     * @param aId 认证ID
     */
    fun removeAuth(aId: String?) {
        if (aId == null || aId.isEmpty()) {
            return
        }
        mAuths.remove(aId)
    }

    /**
     * 获取认证
     * @param aId        认证ID
     * @return 认证
     */
    fun getAuth(aId: String?): KHAuth? {
        if (aId == null || aId.isEmpty()) {
            return null
        }
        return mAuths[aId]
    }

    /**
     * 是否存在认证
     * @param aId 认证ID
     * @return 是否存在
     */
    fun hasAuth(aId: String?): Boolean {
        if (aId == null || aId.isEmpty()) {
            return false
        }
        return mAuths.containsKey(aId)
    }

    /**
     * 获取认证数量
     * @return 认证个数
     */
    fun getAuthsCount(): Int {
        return mAuths.size
    }

    /**
     * 获取认证Id列表
     * @return 认证Id
     */
    fun getAuthIds(): Array<String> {
        return mAuths.keys.toTypedArray()
    }

    /**
     * 设置支付服务
     * @param type 支付类型
     * @param aBilling 支付服务
     */
    fun setBillings(type: KHBillingType, aBilling: KHBilling) {
        // Replaces any billing already stored for this type.
        billings.put(type, aBilling)
    }

    /**
     * 获取支付服务
     * @param type 支付类型
     * @return 支付服务
     */
    fun getBilling(type: KHBillingType): KHBilling? {
        return billings[type]
    }

    /**
     * 应用销毁
     * @param aContext 当前上下文
     */
    fun onDestroy(aContext: Context?) {
        // Every plugin receives the destroy call, in HashMap iteration order, which is not
        // registration order.
        for (pluginId in this.mPlugins.keys) {
            val plugin = this.mPlugins[pluginId]
            plugin!!.pluginOnDestroy(aContext)
        }
    }

    /**
     * 应用恢复
     * @param aContext 当前上下文
     */
    fun active(aContext: Context?) {
        // Stops at the first plugin that returns true; because iteration follows HashMap order,
        // which plugins are skipped is not fixed by load order.
        for (pluginId in this.mPlugins.keys) {
            val plugin = this.mPlugins[pluginId]
            if (plugin!!.pluginActived(aContext)) {
                break
            }
        }
    }

    /**
     * 应用挂起
     * @param aContext 当前上下文
     */
    fun inactive(aContext: Context?) {
        // Same early stop as active, for the inactive call.
        for (pluginId in this.mPlugins.keys) {
            val plugin = this.mPlugins[pluginId]
            if (plugin!!.pluginInactived(aContext)) {
                break
            }
        }
    }

    /**
     * 当有Activity取回结果
     * @param aActivity 目标Activity
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     * @return 是否已处理
     */
    fun onActivityResult(aActivity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The first plugin that claims the result wins and the rest are not called; false means no
        // plugin handled it.
        for (kv in mPlugins) {
            if (kv.value.pluginActivityResult(aActivity, requestCode, resultCode, data)) {
                return true
            }
        }
        return false
    }

    /**
     * 收到新Intent
     * @param aActivity 目标Activity
     * @param newIntent 新的Intent
     * @return 是否已处理
     */
    fun onNewIntent(aActivity: Activity?, newIntent: Intent?): Boolean {
        for (kv in mPlugins) {
            if (kv.value.pluginNewIntent(aActivity, newIntent)) {
                return true
            }
        }
        return false
    }

    // / <summary>
    // / 设置初始化侦听器
    // / </summary>
    // / <param name="aListener">侦听器对象</param>
    fun setInitDelegate(aListener: QKInitCallBack?) {
        // The set...Delegate methods only store the reference; a null argument clears the
        // callback.
        this.initListener = aListener
    }

    // / <summary>
    // / 设置登陆回调
    // / </summary>
    // / <param name="aListener"></param>
    fun setLoginDelegate(aListener: QYLoginCallBack?) {
        this.loginListener = aListener
    }

    // / <summary>
    // / 设置登出侦听器
    // / </summary>
    // / <param name="aListener"></param>
    fun setLogoutDelegate(aListener: TBLogoutCallBack?) {
        logoutListener = aListener
    }

    // / <summary>
    // / 设置交易代理
    // / </summary>
    // / <param name="aListener">侦听器对象</param>
    fun setTradeDelegate(aListener: QZTradeDelegate?) {
        tradeListener = aListener
    }

    fun setShareDelegate(aListener: MKShareDelegate?) {
        shareListener = aListener
    }

    // / <summary>
    // / 设置游戏SDK控制侦听器
    // / </summary>
    // / <param name="aListener"></param>
    fun setmGameCoreListener(aListener: ZRGameCoreListener?) {
        mGameControlListener = aListener
    }

    fun getmGameControlListener(): ZRGameCoreListener? {
        return mGameControlListener
    }

    // / <summary>
    // / 登陆
    // / </summary>
    // / <param name="aActivity"></param>
    fun login(aActivity: Context?) {
        // Without a login listener the call does nothing and reports nothing; a null context is
        // reported as an argument error before any event is sent.
        val l = loginListener ?: return
        if (aActivity == null) {
            l.loginFailure(ZRError(
                    ZRError.MOERROR_ARGS_ERROR,
                    "Invalid context"
            ))
            return
        }
        val e = KGEvent(this, "event.platform.login")
        e.put("arg.context", aActivity)
        this.trigger(e)
    }

    // / <summary>
    // / 自动登陆
    // / </summary>
    // / <param name="aActivity"></param>
    fun automaticLogin(aActivity: Context?) {
        val l = loginListener ?: return
        if (aActivity == null) {
            l.loginFailure(ZRError(
                    ZRError.MOERROR_ARGS_ERROR,
                    "Invalid context"
            ))
            return
        }
        val e = KGEvent(this, "event.platform.launch.automatic.login.flow")
        e.put("arg.context", aActivity)
        this.trigger(e)
    }

    // / <summary>
    // / 退出
    // / </summary>
    // / <param name="aActivity"></param>
    fun logout(aActivity: Context?) {
        // Failures during logout are reported through the login listener's loginFailure, and
        // nothing happens when no login listener is set.
        val l = loginListener ?: return
        if (aActivity == null) {
            l.loginFailure(ZRError(
                    ZRError.MOERROR_ARGS_ERROR,
                    "Invalid context"
            ))
            return
        }
        val e = KGEvent(this, "event.platform.logout")
        e.put("arg.context", aActivity)
        this.trigger(e)
    }

    // / <summary>
    // / 用户是否已经登陆
    // / </summary>
    // / <returns></returns>
    fun userHasLogged(): Boolean {
        // Goes through getUser, so the answer depends on a listener filling "arg.user".
        val user = getUser()
        if (null != user) {
            return true
        }
        return false
    }

    // / <summary>
    // / 展示用户中心logo
    // / </summary>
    // / <param name="aActivity"></param>
    // / <param name="aPlace"></param>
    fun showUserCenterLogo(aActivity: Activity?, aPlace: BOLogoPlace?) {
        // Dispatches through shared(), which is this same instance.
        val event = KGEvent(this, "event.platform.uc.logo")
        event.put("arg.activity", aActivity)
        event.put("arg.place", aPlace)
        WSRBEU.shared().trigger(event)
    }

    // / <summary>
    // / 展示用户中心
    // / </summary>
    // / <param name="aActivity"></param>
    fun presentUserCenter(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.uc")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    //CafeH5
    fun openCafeHome(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.event.cafe.open.home")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    fun closeCafeHome(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.event.cafe.close.home")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    fun openCafeWidget(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.event.cafe.open.widget")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    fun closeCafeWidget(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.event.cafe.close.widget")
        event.put("arg.activity", aActivity)
        WSRBEU.shared().trigger(event)
    }

    // / <summary>
    // / 获取登陆的用户
    // / </summary>
    // / <returns></returns>
    fun getUser(): LTUser? {
        // Synchronous query: listeners may put "arg.user" into the event during trigger, and the
        // value is read afterwards; null results when no listener fills it or it is not an LTUser.
        val event = KGEvent(this, "event.platform.user")
        trigger(event)
        val user = event.get("arg.user")
        return if (null != user && user is LTUser) {
            user
        } else null
    }

    // / <summary>
    // / 获取商品信息
    // / </summary>
    // / <returns></returns>
    fun getProductsInfor(): String? {
        // Same query pattern as getUser, accepting only a String under "arg.products.infor".
        val event = KGEvent(this, "event.platform.p.infor")
        trigger(event)
        val value = event.get("arg.products.infor")
        return if (null != value && value is String) {
            value
        } else null
    }

    // / <summary>
    // / 从商店获取商品
    // / </summary>
    // / <param name="aActivity"></param>
    fun getProductsFromStore(aActivity: Activity?) {
        val event = KGEvent(this, "event.platform.products")
        event.put("arg.activity", aActivity)
        trigger(event)
    }

    // / <summary>
    // / 展示PT 列表
    // / </summary>
    // / <param name="aActivity"></param>
    // / <param name="aProduct"></param>
    // / <param name="aParams"></param>
    fun showPtList(aActivity: Activity?, aProduct: BKProduct?, aParams: Map<String, String>?) {
        // Unlike purchaseProduct, this performs no checks and forwards null arguments as they are.
        val e = KGEvent(this, "event.platform.ptmentlist")
        e.put("arg.activity", aActivity)
        e.put("arg.product", aProduct)
        e.put("arg.params", aParams)
        WSRBEU.shared().trigger(e)
    }

    // / <summary>
    // / 购买商品
    // / </summary>
    // / <param name="aActivity"></param>
    // / <param name="aProduct"></param>
    // / <param name="aParams"></param>
    fun purchaseProduct(aActivity: Activity?, aProduct: BKProduct?, aParams: Map<String, String>?) {
        // 获取参数
        var e: KGEvent
        // Without a trade listener the purchase is dropped silently; every other failure is
        // reported through buyProductFailure.
        val l = this.tradeListener ?: return
        if (aActivity == null) {
            l.buyProductFailure(ZRError(100103, "Activity is null"))
            return
        }
        if (aProduct == null) {
            l.buyProductFailure(ZRError(300100, "MOProduct is null"))
            return
        }
        var extra1 = ""
        var extra2 = ""
        var pNumber = ""
        // Missing keys become empty strings, so the event always carries non-null extra and number
        // values.
        if (aParams != null) {
            extra1 = aParams["extra1"] ?: ""
            if (extra1.isEmpty()) {
                extra1 = ""
            }
            extra2 = aParams["extra2"] ?: ""
            if (extra2.isEmpty()) {
                extra2 = ""
            }
            pNumber = aParams["number"] ?: ""
            if (pNumber.isEmpty()) {
                pNumber = ""
            }
        }

        // 第三方支付开关
        val tpc = this.getValue("mosdk_gppackage_tpt_enable")
        // Requires the gamecore plugin to be loaded, which ApplicationInit(app) does.
        val plugin = getPlugin("com.brinorel.mdeivy.wsrbe.gamecore.Plugin") as Plugin?
        if (plugin!!.isPolicyControl()) {
            e = KGEvent(this, "event.platform.purcharse")
        } else if ("Y" == tpc) {
            // 第三方支付
            e = KGEvent(this, "event.platform.wyzf.start")
        } else {
            // In this branch, the morlia plugin must hold a logged-in user, else the purchase
            // fails. The stored per-user flag then chooses between the record event and the wyzf
            // event.
            val getppcomm = this.getValue("mosdk_platform_should_get_pt_record_from_server")
            if ("Y" == getppcomm) {
                val platform =
                        getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin") as com.brinorel.mdeivy.wsrbe.ptkj.Plugin?
                val user: LTUser? = platform!!.getmUser()
                if (user == null) {
                    l.buyProductFailure(ZRError(ZRError.MOERROR_USER_NO_LOGIN, "No user has logged in"))
                    return
                }
                val userId = user.ID
                val context = aActivity.applicationContext
                val state = Defaults.getShoudGetPtRecordFromServerOfficalServer(context, userId)
                // 由服务器记录决定支付方式
                if (state) {
                    e = KGEvent(this, "event.platform.purcharse.record")
                } else {
                    e = KGEvent(this, "event.platform.wyzf.start")
                }
            } else {
                // A record flag other than "Y" selects the plain purchase event without any
                // logged-in-user check.
                e = KGEvent(this, "event.platform.purcharse")
            }
        }

        //若有错误则退出流程
        val server = mGameServer
        val role = mGameRoleName
        if (null == server || server.isEmpty()
                || null == role || role.isEmpty()) {
            l.buyProductFailure(ZRError(300407, "伺服id，角色名未设置"))
            return
        }
        // Arguments are attached only once every check has passed, immediately before dispatch.
        e.put("arg.activity", aActivity)
        e.put("arg.product", aProduct)
        e.put("arg.product.number", pNumber)
        e.put("arg.server", server)
        e.put("arg.role", role)
        e.put("arg.extra.1", extra1)
        e.put("arg.extra.2", extra2)
        this.trigger(e)
    }

    fun getShare(aType: QDShareType): MKShare? {
        return mShares[aType]
    }

    /**
     * The type check comes before the null check, so an existing registration can never be
     * replaced or cleared through this method.
     */
    fun setShare(aType: QDShareType, aShare: MKShare?): Boolean {
        // 已经存在则返回失败
        if (mShares.containsKey(aType)) {
            return false
        }
        if (aShare == null) {
            return false
        }
        mShares.put(aType, aShare)
        return true
    }

    fun share(aActivity: Activity?, aType: QDShareType, aParams: Bundle?) {
        // Does nothing when no share is registered for the type.
        if (mShares.containsKey(aType)) {
            val s = mShares[aType]
            s!!.share(aActivity, aParams)
        }
    }

    /**
     * 应用初始化
     * @return 是否初始化成功
     */
    fun ApplicationInit(aClient: MOClient, aProgress: KHProgress): Boolean {
        // 设置语言
        val context = application!!.applicationContext

        // Each step raises the progress maximum before reporting progress, so the bar stays at or
        // below its current total.
        aProgress.incrementMax(1)
        aProgress.setDesc("set locale")

        // The system code is stored as the user preference only when none exists, but the locale
        // applied below is always the system-derived one, e.g. stored "ko-KR" with an English
        // device sets "en".
        val language = getSystemlanguage(context)
        val setUpLanguage = Defaults.getSDkSetUpLanguage(context)
        if (setUpLanguage.isEmpty()) {
            Defaults.setSDkSetUpLanguage(context, language)
        }
        // An empty system code falls back to "zh-Hant" here.
        val systemlanguage = if (language.isEmpty()) "zh-Hant" else language

        this.setLocale(systemlanguage)
        aProgress.incrementProgress(1)

        // 日志状态
        this.setLogStatus(aClient)

        // 加载插件
        var plugins: String? = aClient.getValue("mosdk_plugins")
        // Configured names come first and four fixed names are appended, e.g. "google;appsflyer"
        // becomes "google;appsflyer;wyzf;aihelp;floatwindow;hytracker", and an empty config gives
        // just the four.
        val trueplugins = StringBuffer()
        if (plugins != null && !plugins.isEmpty()) {
            trueplugins.append(plugins)
            trueplugins.append(";")
        }
        plugins = trueplugins.append("wyzf").append(";").append("aihelp").append(";").append("floatwindow").append(";").append("hytracker").toString()
        if (plugins == null || plugins.isEmpty()) {
            aProgress.setDesc("Invalid plugins")
            return false
        }
        if (!this.loadPlugins(plugins!!, aProgress)) {
            return false
        }
        // The IP status event is sent after every plugin is loaded but before any plugin other
        // than gamecore and resourceloader is initialised.
        getIpStatus(application!!.applicationContext)

        // 初始化插件
        return initPlugins(context, aProgress)
    }

    /**
     * 设置日志启用状态
     * @param aClient Morlia客户端
     */
    private fun setLogStatus(aClient: MOClient) {
        // 按版本名开启日志
        val logVersions = aClient.getValue("mosdk_log_enable")
        // Requires versionName from ApplicationInit(app). Matching is exact: with "1.2,1.3" and
        // version "1.3" logging is enabled, but "1.2, 1.3" would not match because of the space.
        var versionName = QEHttpHeaders.instance().versionName
        if (logVersions != null && !logVersions.isEmpty()) {
            val versions = logVersions.split(",")
            for (version in versions) {
                if (versionName == version) {
                    isSdkLogEnable = true
                    return
                }
            }
        } else isSdkLogEnable = false
    }

    /**
     * Broadcast with the application context so a listener can act on the IP status.
     */
    private fun getIpStatus(aContext: Context) {
        val event = KGEvent(this, "event.platform.ip.status")
        event.put("arg.context", aContext)
        trigger(event)
    }

    /**
     * 初始化成功回调
     */
    fun initSuccess() {
        // Does nothing when no init listener is set.
        if (initListener != null) {
            initListener!!.initSuccess(this)
        }
    }

    /**
     * 初始化失败回调
     * @param aMessage 错误信息
     */
    fun initFailure(aMessage: String?) {
        // A null message becomes an empty string, always with the internal-error code.
        if (initListener != null) {
            val msg = aMessage ?: ""
            initListener!!.initFailure(ZRError(ZRError.MOERROR_INTERNAL_ERROR, msg))
        }
    }

    /**
     * 加载插件
     * @param aPlugins 插件名称数组，使用';'号分割
     * @return 是否加载成功
     */
    fun loadPlugins(aPlugins: String, aProgress: KHProgress): Boolean {
        // morlia is loaded first wherever it appears in the list and is skipped later in the loop,
        // so it can be listed anywhere or not at all.
        aProgress.incrementMax(1)
        aProgress.setDesc("Load plugin: morlia")
        // 必须先加载 morlia 插件
        if (!this.loadPlugin("morlia")) {
            aProgress.setDesc("Invalid plugin: morlia")
            return false
        }
        aProgress.incrementProgress(1)
        val names = aPlugins.split(";")
        // The maximum rises by names.size + 1 while progress advances once per non-morlia name. An
        // empty segment, e.g. from "a;;b", maps to no class and aborts loading.
        aProgress.incrementMax(names.size + 1)
        for (name in names) {
            if ("morlia"==name) {
                continue
            }
            aProgress.setDesc("Load plugin: $name")
            if (!this.loadPlugin(name)) {
                aProgress.setDesc("Invalid plugin: $name")
                return false
            }
            aProgress.incrementProgress(1)
        }
        aProgress.setDesc("")
        return true
    }

    /**
     * 加载插件，根据名称动态创建插件类实例
     * @param aPlugin 插件名称
     * @return 是否加载成功
     */
    private fun loadPlugin(aPlugin: String): Boolean {
        // Ignored names count as loaded, so they never break the list.
        if (mIgnorelugin.contains(aPlugin)) {
            return true
        }
        val classname = getPluginIdWithPluginName(aPlugin)
        if (classname.isEmpty()) {
            return false
        }
        // A class that cannot be created as an LMPlugin makes this return false, and loadPlugins
        // then stops.
        val p = HWUtil.newInstance(classname, LMPlugin::class.java) ?: return false
        return this.addPlugin(p)
    }

    /**
     * 获取插件id通过插件名称
     * @param aPlugin 插件名称
     * @return 插件id
     */
    private fun getPluginIdWithPluginName(aPlugin: String?): String {
        // Only names in this table can be loaded; any other name returns "", which fails
        // loadPlugin and therefore the whole loadPlugins call.
        if (aPlugin == null || aPlugin.isEmpty()) {
            return ""
        }
        when (aPlugin) {
            "morlia" -> return "com.brinorel.mdeivy.wsrbe.ptkj.Plugin"
            "gamecore" -> return "com.brinorel.mdeivy.wsrbe.gamecore.Plugin"
            "appsflyer" -> return "com.brinorel.mdeivy.wsrbe.appsflyer.Plugin"
            "aihelp" -> return "com.brinorel.mdeivy.wsrbe.aihelp.Plugin"
            "floatwindow" -> return "com.brinorel.mdeivy.wsrbe.floatwindow.Plugin"
            "google" -> return "com.brinorel.mdeivy.wsrbe.google.Plugin"
            "onestore" -> return "com.brinorel.mdeivy.wsrbe.onestore.Plugin"
            "wyzf" -> return "com.brinorel.mdeivy.wsrbe.wyzf.Plugin"
            "hytracker" -> return "com.brinorel.mdeivy.wsrbe.hytracker.Plugin"
            "facebook" -> return "com.brinorel.mdeivy.wsrbe.facebook.Plugin"
            "resourceloader" -> return "com.brinorel.mdeivy.wsrbe.resourceloader.Plugin"
            else ->
                // 其他插件需要手工添加到此处
                return ""
        }
    }

    /**
     * 初始化插件
     * @param aContext 上下文
     * @return 是否初始化成功
     */
    private fun initPlugins(aContext: Context, aProgress: KHProgress): Boolean {
        aProgress.incrementMax(this.mPlugins.size)
        for (pid in this.mPlugins.keys) {
            aProgress.setDesc("Init plugin: $pid")
            val p = this.mPlugins[pid]
            // gamecore and resourceloader were initialised by ApplicationInit(app) already.
            if (p is Plugin || p is com.brinorel.mdeivy.wsrbe.resourceloader.Plugin) {
                aProgress.incrementProgress(1)
                continue
            }
            // The first plugin that fails initialisation ends the loop, and plugins after it in
            // iteration order are never initialised.
            if (!p!!.pluginInit(aContext)) {
                aProgress.setDesc("Init plugin failed: $pid")
                return false
            }
            aProgress.incrementProgress(1)
        }
        aProgress.setDesc("")
        return true
    }

    /**
     * 显示帮助中心
     *
     * @param activity 活动
     */
    fun showAIHelpCenter(activity: Activity?) {
        // The AIHelp events use the key "arg_aihelp_activity" with underscores, unlike the dotted
        // "arg.activity" keys used elsewhere.
        val event = KGEvent(this, "event.platform.aihelp.showHelpCenter")
        event.put("arg_aihelp_activity", activity)
        WSRBEU.shared().trigger(event)
    }

    /**
     * 开始AIHelp对话
     * @param activity 活动
     */
    fun startAIHelpConversation(activity: Activity?) {
        val event = KGEvent(this, "event.platform.aihelp.startConversation")
        event.put("arg_aihelp_activity", activity)
        WSRBEU.shared().trigger(event)
    }


    /**
     *
     * 开始显示浮点
     *
     */
    fun presentFloatWindow(activity: Activity?, gameUser: TQGameUser?) {
        // Shown only when the client value "mosdk_fw_enable" is exactly "Y"; dismissing has no
        // such check.
        if ("Y" != getValue("mosdk_fw_enable")) return
        val event = KGEvent(this, "event.platform.floatwindow.showfloatwindow")
        event.put("arg_floatwindow_activity", activity)
        event.put("arg_floatwindow_gameuser", gameUser)
        WSRBEU.shared().trigger(event)
    }

    /**
     * 隐藏浮点
     */
    fun dismisFloatWindow(activity: Activity?) {
        // The event name uses a different naming style from the show event, so a listener must
        // match this exact string.
        val event = KGEvent(this, "EVENT_floatwindow_dismissfloatwindow")
        event.put("arg_floatwindow_activity", activity)
        WSRBEU.shared().trigger(event)
    }


    /**
     * 显示公告对话框
     */
    fun presentAnnouncement(activity: Activity?) {
        // Requires a non-null activity and shows the dialog directly instead of sending an event.
        val dialog = DLAnnouncementDialog(activity!!)
        dialog.show()
    }

    // 显示更新提示
    fun showUpdatelTips(activity: QWActivity?, user: LTUser?): Boolean {
        // Passes the current client, which may be null, to the callback helper.
        return this.alCallbacks.showUpdatelTips(this.aasClient, activity, user)
    }

    // 显示公告提示
    fun showAnnouncement(activity: Activity?, closeActionListener: View.OnClickListener?): Boolean {
        return this.alCallbacks.showAnnouncement(this.aasClient, activity, closeActionListener)
    }

    /**
     * The flag is the inverse of "can be shown", so it reads true after disableFloatWondowToShow;
     * the context arguments of these three methods are not used.
     */
    fun floatWindowExpaned(context: Context?): Boolean {
        return !floatwindowItemCanBeShown
    }

    fun disableFloatWondowToShow(mContext: Context?) {
        floatwindowItemCanBeShown = false
    }

    fun enableFloatWondowToShow(mContext: Context?) {
        floatwindowItemCanBeShown = true
    }

    fun sendCustomEventStatistics(string: String?) {
        // Uses the stored Application, so it requires ApplicationInit(app) to have run first.
        val context = application!!.applicationContext ?: return
        val event = KGEvent(this, "event.platform.event.statistics")
        event.put("arg.context", context)
        event.put("arg.event.statistics.name", string)
        WSRBEU.shared().trigger(event)
    }

    fun sendCustomEventStatistics(aContext: Context?, string: String?) {
        // Unlike the single-argument version, a null context makes this return without sending
        // anything.
        if (aContext == null) return
        val event = KGEvent(this, "event.platform.event.statistics")
        event.put("arg.context", aContext)
        event.put("arg.event.statistics.name", string)
        WSRBEU.shared().trigger(event)
    }

    /**
     * 已经选择游戏服务器
     */
    fun gameServerSelected(aContext: Context?) {
        // These milestone methods differ only in the statistic name they send.
        sendCustomEventStatistics(aContext, "gameserver")
    }

    /**
     * 游戏角色创建
     */
    fun gameRoleCreated(aContext: Context?) {
        sendCustomEventStatistics(aContext, "create")
    }

    /**
     * 新手教程已经通过
     */
    fun theNoviceTutorialHasPassed(aContext: Context?) {
        sendCustomEventStatistics(aContext, "novicetutorial")
    }

    /**
     * 作为在进入关卡前的事件
     */
    fun startPrepare(aContext: Context?) {
        sendCustomEventStatistics(aContext, "before")
    }

    /**
     * 作为在进入关卡之后的事件
     */
    fun finishPrepare(aContext: Context?) {
        sendCustomEventStatistics(aContext, "after")
    }

    /**
     * 获取morlia端口号
     */
    fun getmRequestPort(): Int {
        return mMorliaPort
    }

    /**
     * 获取morlia host
     */
    fun getmRequestHost(): String? {
        return mMorliaHost
    }

    /**
     * The context is not used; returns null while the client is unset.
     */
    fun getSDKDeviceID(aContext: Context): String? {
        return aasClient?.mSDKDeviceID
    }

    /**
     * 获取当前游戏SDK 权限等级
     * @return
     */
    fun getSDkGameLevel(): TLGameLevel {
        // Maps the client's initResult 0 to 6 onto ZERO to SIX, and any other value, e.g. -1 or 7,
        // onto UNDERZERO; the client must be set.
        var level = TLGameLevel.UNDERZERO
        val sClent = aasClient!!

        val result = sClent.initResult

        when (result) {
            0 -> level = TLGameLevel.ZERO
            1 -> level = TLGameLevel.ONE
            2 -> level = TLGameLevel.TWO
            3 -> level = TLGameLevel.THREE
            4 -> level = TLGameLevel.FOUR
            5 -> level = TLGameLevel.FIVE
            6 -> level = TLGameLevel.SIX

            else -> level = TLGameLevel.UNDERZERO
        }
        return level
    }

    /**
     * Nulls are stored as given and the update event is sent anyway; purchaseProduct later rejects
     * empty server or role values.
     */
    fun submitGameUserInfor(aGameServer: String?, aGameRoleName: String?, aGameRoleId: String?) {
        this.mGameServer = aGameServer
        this.mGameRoleName = aGameRoleName
        this.mGameRoleId = aGameRoleId
        this.gameUserInforHasBeenSetUp()
    }

    private fun gameUserInforHasBeenSetUp() {
        val e = KGEvent(this, "mosdk_evetnt_game_user_infor_has_been_setted_up")
        // The event carries the current user from getUser, which itself triggers a separate
        // user-query event first.
        e.put("arg.context", application?.applicationContext)
        e.put("arg.user", this.getUser())
        this.trigger(e)
    }

    fun getmGameServer(): String? {
        return mGameServer
    }

    fun getmGameRoleName(): String? {
        return mGameRoleName
    }

    fun getmGameRoleId(): String? {
        return mGameRoleId
    }

    fun submitPlayerInfo(aInfor: Map<String, String>?) {
    }

    fun isRequestSuccessfully(): Boolean {
        // false while the client is unset, otherwise the client's own flag.
        val sClent = aasClient ?: return false

        if (sClent!!.isRequestSuccessfully) {
            return true
        }
        return false
    }

    /**
     * null until ApplicationInit(app) has passed all its checks.
     */
    fun getApplication(): Application? {
        return application
    }

    fun getBindDelegate(): NHWAccountBindDelegate? {
        return bindDelegate;
    }

    fun setBindDelegate(delegate :NHWAccountBindDelegate?) {
        bindDelegate = delegate
    }

    fun getVersion(): String {
        return "1.0.20021"
    }

    fun gameFlowHasError(aActivity: Activity?) {
    }

    private fun loadImage() {

    }

    /**
     *
     * 槽消息处理
     */
    private class SlotHandler : Handler() {

        override fun handleMessage(msg: Message) {
            // Resolves msg.what through the singleton's index map; a slot unregistered since the
            // message was sent is not found, and the message is dropped.
            val slot = shared().mSlotsByIndex[msg.what]
            if (null != slot) {
                @Suppress("UNCHECKED_CAST")
                slot!!.mListener!!.slotHandled(slot!!.mId, msg.obj as Map<String, Any>?)
            }
            // Runs for every message, whether or not a slot was found.
            super.handleMessage(msg)
        }
    }

    /**
     *
     * 槽
     */
    private class Slot {
        /**
         * mId and mIndex are set once by slotRegister, and only mListener changes on
         * re-registration.
         */
        var mId = ""
        var mIndex = 0
        var mListener: MOSlotListener? = null
    }

    // / <summary>
    // / 静态类
    // / </summary>
    companion object {

        /**
         * Created eagerly when the class initialises, which also creates the SlotHandler on that
         * thread.
         */
        private val gInstance = WSRBEU()

        // / <summary>
        // / 获取静态实例
        // / </summary>
        // / <returns></returns>
        @JvmStatic
        fun shared(): WSRBEU {
            return gInstance
        }
    }


}
