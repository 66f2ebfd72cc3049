/*
 * Connects platform events to a floating window service. pluginInit adds the plugin to WSRBEU's
 * listeners and pluginDestory removes it, so eventTriggered only receives events between those two
 * calls. A show event saves the activity and game user, then starts the service through
 * FloatActionController. On API 23+ without overlay permission, it first sends the user once to
 * the permission screen, and pluginActivityResult tries the start again on return. The float
 * window reports item taps through didSelectItem, which runs WSRBEU actions against the saved
 * activity.
 */
package com.brinorel.mdeivy.wsrbe.floatwindow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.QDShareType
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ptkj.Defaults

class Plugin: LMPlugin, KGEventListener, YQConstants, FloatWindowListener {

    /**
     * Set by each show or dismiss event and read by later callbacks; it stays null until the first
     * such event arrives.
     */
    private var activity: Activity? = null
    /**
     * Set only by the show event, and handed on to the view opened for the ca item.
     */
    private var gameUser: TQGameUser? = null

    override fun pluginId(): String {
        return "com.brinorel.mdeivy.wsrbe.floatwindow.Plugin"
    }

    override fun pluginVersion(): String? {
        return null
    }

    override fun pluginName(): String? {
        return null
    }

    override fun pluginInVersion(): String? {
        return null
    }

    override fun pluginActived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?) {
    }

    override fun pluginInit(aContext: Context?): Boolean {
        WSRBEU.shared().addListener(this)
        return true
    }

    override fun pluginDestory() {
        WSRBEU.shared().removeListener(this)
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
        return false
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        // 300 is the request code used when eventTriggered launches the permission screen. The
        // start is retried whatever the result code is, a throw is shown as a toast, and code 300
        // returns true on every API level.
        if (aRequestCode == 300) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    activity?.let { FloatActionController.sharedInstance().startMonkServer(it, this) }
                } catch (e: Exception) {
                    Toast.makeText(
                        activity!!,
                        "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            return true
        }
        return false
    }

    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        var ret = false
        // Only two event names are handled; a null or empty name, or any other name, returns
        // false.
        var eventName = aEvent!!.name
        if (!eventName.isNullOrEmpty()) {
            if (eventName.equals("event.platform.floatwindow.showfloatwindow")) {
                activity = aEvent.get("arg_floatwindow_activity") as Activity
                gameUser = aEvent.get("arg_floatwindow_gameuser") as TQGameUser
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(activity!!.applicationContext)) {
                        // The permission screen is offered only once: after the stored flag is
                        // set, later show events without the permission return false and start
                        // nothing.
                        if (Defaults.getHasTriedToGrantAlterPermissionStatus(activity!!)) {
                            return false
                        }
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        intent.data = Uri.parse("package:" + activity!!.packageName)
                        // Request code 300 sends the result back to pluginActivityResult; the flag
                        // is saved only after the launch.
                        activity!!.startActivityForResult(intent, 300)
                        Defaults.setHasTriedToGrantAlterPermission(activity!!, true)
                    } else {
                        FloatActionController.sharedInstance().startMonkServer(activity!!, this)
                    }
                } else {
                    // Below API 23 no runtime overlay check is made, so the service starts
                    // directly.
                    FloatActionController.sharedInstance().startMonkServer(activity!!, this)
                }
            } else if (eventName == "EVENT_floatwindow_dismissfloatwindow") {
                // Dismiss replaces the saved activity but leaves gameUser unchanged.
                activity = aEvent.get("arg_floatwindow_activity") as Activity
                FloatActionController.sharedInstance().stopMonkServer(activity!!)
            } else {
                return ret
            }
            // Reached for both handled events, including when the permission screen was only just
            // launched and nothing started yet.
            ret = true
        }
        return ret
    }

    /**
     * Called by the float window on an item tap. Every action uses the activity saved by the last
     * show or dismiss event, so one of those must have come first; f, ca and uc do nothing unless
     * a user is logged in.
     */
    override fun didSelectItem(selectItem: Int, type: String?) {
        val wsrbeu = WSRBEU.shared()
        // A null or unknown type runs no action. The screens of sv, f and ca turn the float
        // window off while they are open, and back on when they close.
        if (type != null) {
            when (type) {
                "a" -> wsrbeu.presentAnnouncement(activity)
                "cs" -> wsrbeu.showAIHelpCenter(activity)
                "f" -> if (wsrbeu.userHasLogged()) {
                    val user = wsrbeu.getUser()
                    val share = wsrbeu.getShare(QDShareType.Facebook)
                    share!!.showFB(activity, user)
                    wsrbeu.disableFloatWondowToShow(activity)
                }
                "ca" -> if (wsrbeu.userHasLogged()) {
                    val user = wsrbeu.getUser()
                    val share = wsrbeu.getShare(QDShareType.Facebook)
                    // gameUser is the one saved by the last show event.
                    share!!.showActivityMode1View(activity, user, gameUser, null)
                    wsrbeu.disableFloatWondowToShow(activity)
                }
                "uc" -> if (wsrbeu.userHasLogged()) {
                    wsrbeu.presentUserCenter(activity)
                }
                "sv" -> activity?.let {
                    SVActivity(it).show()
                    wsrbeu.disableFloatWondowToShow(it)
                }
            }
        }
    }

    override fun floatWindowWillAppear() {
    }

    override fun floatWindowWillDisappear() {
    }

    override fun floatWindowDidAppear() {
    }

    override fun floatWindowDidDisappear() {
    }
}
