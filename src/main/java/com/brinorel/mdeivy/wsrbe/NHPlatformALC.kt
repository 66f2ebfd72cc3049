/*
 * Runs SDK start-up once the configured main activity is created, and reports the result to the
 * platform through initSuccess or initFailure. A background settings sync with a five-second
 * timeout runs alongside a splash ad lookup. The sync result comes back as a SLOT_SYNC slot
 * message that slotHandled passes to syncReturn, and the ad answer arrives in adInfo. The shared
 * flags syncReturned, syncSuccess, adReturned and adVisiable decide whether syncDone, adInfo,
 * clicked or the form's complete makes the final report. An ad with a positive duration is shown
 * in a QWActivity that onCreate fills with a MOProgressForm bound to the shared KHProgress. init
 * must run before the main activity is created, and destroy undoes its three registrations.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View

import com.brinorel.mdeivy.wsrbe.ptkj.DLPhoneCodePicker
import com.brinorel.mdeivy.wsrbe.ptkj.Plugin
import com.brinorel.mdeivy.wsrbe.ptkj.Rsa.RSAUtilForHaiwan
import com.brinorel.mdeivy.wsrbe.sc.MOAdInfo
import com.brinorel.mdeivy.wsrbe.sc.MOClient
import com.brinorel.mdeivy.wsrbe.ui.MOProgressForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.WFAlterBgActivity

class NHPlatformALC : Application.ActivityLifecycleCallbacks, QWActivity.StateListener, MOProgressForm.Listener, MOSlotListener, KHTransfer.AdListener, YQConstants
{
    // Assigned only in onActivityCreated, when the activity's class name equals the platform's
    // mainActivityName; outside code can read it but not set it.
    var mainActivity: Activity?           = null
        private set;
    // One progress shared by the sync steps and the ad form: sync adds one to its max, and the
    // sync result or the timeout adds one to its progress.
    private val progress: KHProgress    = KHProgress();
    // Set by whichever comes first, syncReturn or the timeout, so the other becomes a no-op; a
    // reply that arrives after the timeout is dropped in slotHandled.
    private var syncReturned: Boolean   = false;
    private var syncSuccess: Boolean    = false;
    private var adReturned: Boolean     = false;
    // True while the progress form shows the ad; syncDone does not report while it is set, so the
    // form's close path reports instead.
    private var adVisiable: Boolean     = false;
    // onCreate reads this with !!, so the progress case must start only after adInfo stored a
    // non-null value, which adInfo itself ensures before starting it.
    private var adInfo: MOAdInfo?       = null;
    // Makes startSyncRequest run at most once per instance; nothing in this class clears it,
    // destroy included.
    private var isCreated               = false;
    // The activity given to startSyncRequest, later used for ad redirects, the tip screens and the
    // failure dialog's strings.
    private var activity: Activity?     = null

    // Registers for the sync slot, activity lifecycle events and QWActivity states; the app!!
    // throws if the platform has no application, whereas destroy returns quietly.
    fun init(platform: WSRBEU) {
        val app       = platform.getApplication()
        platform.slotRegister(SLOT_SYNC, this)
        app!!.registerActivityLifecycleCallbacks(this)
        QWActivity.addListener(this)
    }

    fun destroy(platform: WSRBEU) {
        // Without an application nothing is unregistered, including the QWActivity listener and
        // the slot.
        val app = platform.getApplication() ?: return

        QWActivity.removeListener(this)

        app.unregisterActivityLifecycleCallbacks(this)

        platform.slotUnregister(SLOT_SYNC)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        val platform = WSRBEU.shared()
        if (activity.javaClass.name == platform.mainActivityName) {
            // Start-up runs before mainActivity is assigned, so code reached from
            // mainActivityCreated still sees the previous value.
            mainActivityCreated(activity)
            mainActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun slotHandled(id: String?, args: Map<String, Any>?) {
        // Only sync replies that arrive before syncReturned is set are handled; other slot ids are
        // ignored.
        if (id == SLOT_SYNC && !syncReturned) {
            syncReturn(args)
        }
    }

    // Claims the activity only when the intent's "case" extra equals CASE_PROGRESS, and then hands
    // the form this listener, the shared progress and the ad info; a missing or different case
    // returns false.
    override fun onCreate(activity: QWActivity, savedInstanceState: Bundle?): Boolean {
        val cs = activity.intent.getStringExtra("case")
        if (cs == null || cs.isEmpty()) {
            return false
        }

        if (cs != CASE_PROGRESS) {
            return false
        }

        val args = HashMap<String, Any>()
        args["arg.listener"] = this
        args["arg.progress"] = progress
        args["arg.info"] = adInfo!!
        activity.state(MOProgressForm::class.java, args)

        return true
    }

    override fun onDestroy(activity: QWActivity) {}

    override fun onPause(activity: QWActivity) {}

    override fun onResume(activity: QWActivity) {}

    override fun onActivityResult(activity: QWActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Result handling is left entirely to the platform.
        return WSRBEU.shared().onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: QWActivity, config: Configuration) {}

    override fun onNewIntent(activity: QWActivity, intent: Intent): Boolean {
        return false
    }

    // A tap closes the form and clears adVisiable, so a sync that ends later can report through
    // syncDone; the ad link is then opened.
    override fun clicked(form: MOProgressForm, info: MOAdInfo) {
        form.activity.dismiss()
        adVisiable = false

        redirect(info)

        // A tapped ad ends like a finished one; a pending sync reports through syncDone().
        if (syncReturned) {
            complete()
        }
    }

    // Called when the form finishes: the link opens only for redirect ads, and the result is
    // reported whether or not the sync has returned.
    override fun complete(form: MOProgressForm, info: MOAdInfo) {
        form.activity.dismiss()

        if (info.isRedirect) {
            redirect(info)
        }

        complete()
    }

    // The meta-data flag com.mosdk.custom.ApplicationInit.state lets the host app call
    // startSyncRequest itself; a missing key, missing meta-data or failed package lookup counts as
    // false and start-up begins here.
    private fun mainActivityCreated(activity: Activity) {
        var customApplicationInit  = false
        try
        {
            val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            customApplicationInit = ai.metaData?.getBoolean("com.mosdk.custom.ApplicationInit.state") ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (!customApplicationInit) {
            startSyncRequest(activity)
        }
    }

    // Public entry point. It runs once, adopts the activity as init delegate if none is set,
    // resets progress, stores the activity, requests the splash ad, starts the sync and shows the
    // loading view; activity!! throws on null.
    fun startSyncRequest(activity : Activity?)
    {
        val platform = WSRBEU.shared()
        //判断是否已创建
        if (isCreated){
            return
        }
        //设置已创建Flag
        this.isCreated = true

        //如果还没有设置初始化回调且调用者实现了回调， 就自动设置为调用者
        if (platform.initListener == null && activity is QKInitCallBack) {
            // The activity becomes the init delegate only when no listener is set and it
            // implements QKInitCallBack.
            platform.setInitDelegate(activity)
        }

        // Cleared before sync raises the max, so the form counts only this run's steps.
        progress.clear()

        //本地没有AAS JSON时isAuthorize为true
        platform.isAuthorize = !MOClient.hasAASJSON(activity!!)

        this.activity = activity

        // The answer comes back through adInfo, because this instance is passed as the listener.
        platform.transfer.adInfo(activity, "splash", this)
        sync(activity)

        // The loading view is hidden again by adInfo or complete.
        QWActivity.showLoading(activity, "mosdk_message_for_syns_loading")
    }

    private fun sync(activity: Activity?) {
        val platform = WSRBEU.shared()
        val progress = this.progress
        progress.incrementMax(1)
        progress.desc = "Sync the settings"

        // MOClient.sync runs off the calling thread, and its result, even null, is posted as a
        // SLOT_SYNC message that init registered this instance to receive.
        object : Thread() {
            override fun run() {
                val client = MOClient.sync(activity!!)

                val args = HashMap<String, Any?>()
                args["arg.return"] = client
                args["arg.activity"] = activity
                platform.slotMessage(SLOT_SYNC, args)
            }
        }.start()

        // run timeout
        val handler = Handler(Looper.getMainLooper())
        // After 1000 * 5 = 5000 ms with no reply, the sync counts as failed; unlike syncReturn's
        // failure path, this shows no dialog.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!syncReturned) {
                    syncReturned = true

                    progress.desc = "Sync failed!"
                    progress.incrementProgress(1)

                    syncSuccess = false
                    syncDone()
                }
            }
        }, (1000 * 5).toLong())
    }

    // Success needs a non-null client whose isRequestSuccessfully is true, and then
    // ApplicationInit must also return true; the client is stored on the platform even when null.
    private fun syncReturn(args: Map<String, Any>?) {
        val platform = WSRBEU.shared()
        val progress = this.progress
        // args!! throws if the slot carried no arguments.
        val aasClient = args!!["arg.return"] as MOClient?
        platform.aasClient = aasClient

        var success = aasClient != null && aasClient.isRequestSuccessfully

        // Set before the rest of the work so a timeout that fires afterwards does nothing.
        syncReturned = true

        val activity  = args["arg.activity"] as Activity?

        if (success) {
            // When ApplicationInit fails, success becomes false and this step adds no progress.
            success = platform.ApplicationInit(aasClient!!, progress)
            if (success) {
                progress.desc = "Sync complete."
                progress.incrementProgress(1)
            }

            //设置游戏状态信息
            when( aasClient.initResult )
            {
                // initResult 0 selects gameFlowIsWithoutControl and 1 gameFlowIsUnderControl; any
                // other value, such as 2, selects gameFlowHasError. This runs even when
                // ApplicationInit failed.
                0 ->  WSRBEU.shared().gameFlowIsWithoutControl(activity)
                1 ->  WSRBEU.shared().gameFlowIsUnderControl(activity)
                else -> WSRBEU.shared().gameFlowHasError(activity)
            }

            //初始化成功
            if(platform.isAuthorize)
                // isAuthorize is true when no local AAS JSON existed at start, so this event goes
                // out only then.
                platform.sendCustomEventStatistics("first chushihua")
            //获取区域码
            DLPhoneCodePicker.shared().loadPhoneCodes(this.activity!!.applicationContext)

        } else {
            progress.desc = "Sync failed!"
            progress.incrementProgress(1)

            // The failure dialog appears only when no local AAS JSON existed; its button ends the
            // process.
            if(platform.isAuthorize)
            {
                // The dialog is built on the activity from the slot arguments, but its strings
                // come from the stored activity, and either !! throws if that is null.
                AlertDialog.Builder(activity)
                    .setMessage(this.activity!!.resources.getString(R.string.mosdk_message_for_syns_failed))
                    .setPositiveButton(this.activity!!.resources.getString(R.string.mosdk_title_for_syns_failed_alter_ok_btn)) {
                        _, _ ->
                        Process.killProcess(Process.myPid())
                        System.exit(0)
                    }
                    .create()
                    .show()
            }
        }

        // syncDone() runs for both outcomes; the update tips are checked afterwards and need a
        // non-null client.
        this.syncSuccess = success
        // The tips check runs after the result is reported, and it returns false for a null client
        // or activity.
        syncDone()

        showUpdateTips(aasClient, activity)


    }


    /**
     * get notice
     * @param client
     */
    fun showAnnouncement(client: MOClient?, activity: Activity?, closeActionListener: View.OnClickListener?): Boolean {
        // Returns true only when the client value mosdk_announcement_enable is "Y" and the dialog
        // was shown; a null client, a null activity or any other value gives false.
        if (client == null) {
            return false
        }

        if (activity == null) {
            return false
        }

        //是否需要显示公告
        val showAnnouncement = client.getValue("mosdk_announcement_enable")
        if ("Y" == showAnnouncement) {
            val dialog = DLAnnouncementDialog(activity, closeActionListener)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            return true
        }
        return false
    }

    /**
     * get native notice
     * @param client
     */
    fun showUpdateTips(client: MOClient?, ac: Activity?): Boolean {
        // Handles the "tips" and "update" types: from API 24 it starts WFAlterBgActivity with the
        // type as the altertype extra, below that it builds a dialog from the client's tip values.
        // Both types return true, and any other type returns false.
        if (client == null) {
            return false
        }

        if (ac == null) {
            return false
        }

        //tip的逻辑判断类型
        val tiplogicType = client.getValue("mosdk_tip_logic_type")

        if ("tips" == tiplogicType) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                //通过WFAlterBgActivity显示提示
                val activity = this.activity!!
                val intent = Intent(activity.applicationContext, WFAlterBgActivity::class.java)
                intent.putExtra("altertype","tips")
                // NEW_TASK is needed because the start goes through the application context rather
                // than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.applicationContext.startActivity(intent);
            }else{
                val tiplogicHeader = client.getValue("mosdk_tip_logic_title")
                val tiplogicContent = client.getValue("mosdk_tip_logic_content")
                val lftButtonTitle = client.getValue("mosdk_tip_logic_ok_btn_title")
                val rightButtonTitle = client.getValue("mosdk_tip_logic_cancle_btn_title")
                val logicLink = client.getValue("mosdk_tip_logic_link")
                // The positive button opens the link only when it is non-null and non-empty; the
                // negative button does nothing.
                AlertDialog.Builder(ac).setTitle(tiplogicHeader).setMessage(tiplogicContent).setPositiveButton(lftButtonTitle) { _, _ ->
                    //打开链接
                    if (logicLink != null && logicLink.isNotEmpty()) {
                        HWUtil.openURL(ac, logicLink)
                    }
                }.setNegativeButton(rightButtonTitle) { _, _ ->
                }.create().show()
            }
            return true;
        }else if ("update" == tiplogicType) {
            // Same as the tips branch, except that the altertype extra is "update".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                //通过WFAlterBgActivity显示提示
                val activity = this.activity!!
                val intent = Intent(activity.applicationContext, WFAlterBgActivity::class.java)
                intent.putExtra("altertype","update")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.applicationContext.startActivity(intent);
            }else{
                val tiplogicHeader = client.getValue("mosdk_tip_logic_title")
                val tiplogicContent = client.getValue("mosdk_tip_logic_content")
                val lftButtonTitle = client.getValue("mosdk_tip_logic_ok_btn_title")
                val rightButtonTitle = client.getValue("mosdk_tip_logic_cancle_btn_title")
                val logicLink = client.getValue("mosdk_tip_logic_link")

                AlertDialog.Builder(ac).setTitle(tiplogicHeader).setMessage(tiplogicContent).setPositiveButton(lftButtonTitle) { _, _ ->
                    //打开链接
                    if (logicLink != null && logicLink.isNotEmpty()) {
                        HWUtil.openURL(ac, logicLink)
                    }
                }.setNegativeButton(rightButtonTitle) { _, _ ->
                    //不做操作，不发送信息
                }.create().show()
            }
            return true;
        }

        return false
    }

    /**
     * get native notice
     * @param client
     */
    fun showUpdatelTips(client: MOClient?, aActivity: QWActivity?, aUser: LTUser?): Boolean {
        // Handles "tipsl" and "updatel" with a dialog on every API level; only the tipsl negative
        // button forwards the login success, and the updatel negative button sends nothing.
        if (client == null) {
            return false
        }

        if (aActivity == null) {
            return false
        }

        //tip的逻辑判断类型
        val tiplogicType = client.getValue("mosdk_tip_logic_type")

        if ("tipsl" == tiplogicType) {
            val tiplogicHeader = client.getValue("mosdk_tip_logic_title")
            val tiplogicContent = client.getValue("mosdk_tip_logic_content")
            val lftButtonTitle = client.getValue("mosdk_tip_logic_ok_btn_title")
            val rightButtonTitle = client.getValue("mosdk_tip_logic_cancle_btn_title")
            val logicLink = client.getValue("mosdk_tip_logic_link")
            AlertDialog.Builder(aActivity).setTitle(tiplogicHeader).setMessage(tiplogicContent).setPositiveButton(lftButtonTitle) { _, _ ->
                //打开链接
                if (logicLink != null && logicLink.isNotEmpty()) {
                    HWUtil.openURL(aActivity, logicLink)
                }
            }.setNegativeButton(rightButtonTitle) { _, _ ->
                //发送成功登录信息
                val platform = WSRBEU.shared()
                // The plugin is looked up by its class name, and !! throws if it is not
                // registered.
                val plugin = platform.getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin") as Plugin?
                plugin!!.sendLoginSuccessInforToOutside(aActivity, aUser)
            }.create().show()
            return true;
        }else if ("updatel" == tiplogicType) {
            val tiplogicHeader = client.getValue("mosdk_tip_logic_title")
            val tiplogicContent = client.getValue("mosdk_tip_logic_content")
            val lftButtonTitle = client.getValue("mosdk_tip_logic_ok_btn_title")
            val rightButtonTitle = client.getValue("mosdk_tip_logic_cancle_btn_title")
            val logicLink = client.getValue("mosdk_tip_logic_link")
            AlertDialog.Builder(aActivity).setTitle(tiplogicHeader).setMessage(tiplogicContent).setPositiveButton(lftButtonTitle) { _, _ ->
                //打开链接
                if (logicLink != null && logicLink.isNotEmpty()) {
                    HWUtil.openURL(aActivity, logicLink)
                }
            }.setNegativeButton(rightButtonTitle) { _, _ ->
                //不做操作，不发送信息
            }.create().show()
            return true;
        }

        return false
    }

    // Receives the ad answer and hides loading. A positive duration, such as 3, marks the ad
    // visible and starts the progress screen, then returns so that the form ends the flow. A
    // duration of 0 opens the link for redirect ads, then reports now if the sync has returned, or
    // otherwise leaves that to syncDone. duration!! throws on null.
    override fun adInfo(activity: Activity?, adInfo: MOAdInfo?) {
        this.adInfo = adInfo
        this.adReturned = true
        this.adVisiable = false

        QWActivity.hideLoading();

        if (adInfo != null) {
            val duration = adInfo.duration
            if (duration!! > 0) {
                this.adVisiable = true
                if (activity != null) {
                    QWActivity.start(activity, CASE_PROGRESS)
                }
                return
            }

            if (adInfo.isRedirect) {
                redirect(adInfo)
            }
        }

        if (!syncReturned) {
            return
        }

        complete()
    }

    // The sync has ended: a showing ad form ends through the progress, else the result is
    // reported once the ad has answered too.
    private fun syncDone() {
        // The progress is completed first, then the report is made here only if the ad has
        // answered and is not on screen.
        progress.complete()
        if (adReturned && !adVisiable) {
            complete()
        }
    }

    // Reports success, or reports failure with the current progress desc as the message, such as
    // "Sync failed!" after the timeout.
    private fun complete() {
        QWActivity.hideLoading();

        val platform = WSRBEU.shared()
        val progress = this.progress
        if (syncSuccess) {
            platform.initSuccess()
        } else {
            platform.initFailure(progress.desc)
        }

    }

    private fun redirect(adInfo: MOAdInfo?) {
        // Nothing opens before startSyncRequest stores an activity; a null adInfo throws, and a
        // null or empty link is skipped.
        val activity = this.activity?: return

        val url = adInfo!!.link
        if (url != null && !url.isEmpty()) {
            HWUtil.openURL(activity, url)
        }
    }

    fun loadRsaFile(aContext : Context)
    {
        RSAUtilForHaiwan.SetUpAesSecret(aContext)
    }

    fun checkUpgrade()
    {
    }

    // SLOT_SYNC ties the slot registration in init and destroy to the sync message; CASE_PROGRESS
    // ties adInfo's activity start to onCreate's check.
    companion object {
        private val SLOT_SYNC = "slot.alc.sync"
        private val CASE_PROGRESS = "case.progress"
    }

}
