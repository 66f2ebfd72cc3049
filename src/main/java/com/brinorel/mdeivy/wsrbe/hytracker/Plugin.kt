/*
 * Registers itself with the WSRBEU shared instance as an event listener and as the handler of one
 * slot in pluginInit, and removes both in pluginDestory. A statistics event that carries a Context
 * argument has its statistics name passed to trackEvent. trackEvent calls trackEvent on the ptkj
 * plugin on a new thread, stores the returned value in a map under "arg.return" and sends that map
 * as a slot message. slotHandled routes the message on that slot to trackCallBack. The remaining
 * lifecycle hooks do nothing and return false or null.
 */
package com.brinorel.mdeivy.wsrbe.hytracker

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.MOSlotListener
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants

class Plugin : LMPlugin, YQConstants, KGEventListener, MOSlotListener
{
    companion object
    {
        /**
         * 海外ptkj回调消息名称
         */
        const val SLOT_HYTARCK_CALLBACK = "slot.hytracker.calback"
    }

    override fun pluginInit(aContext: Context?): Boolean
    {
        val wsrbeu = WSRBEU.shared()
        wsrbeu.addListener(this)
        // Registering this slot lets this plugin receive the message that its own trackEvent
        // thread sends.
        wsrbeu.slotRegister(SLOT_HYTARCK_CALLBACK, this)
        return true
    }

    override fun pluginId(): String
    {
        return "com.brinorel.mdeivy.wsrbe.hytracker.Plugin"
    }

    override fun pluginName(): String
    {
        return "hytracker"
    }

    override fun pluginVersion(): String?
    {
        return null
    }

    override fun pluginInVersion(): String?
    {
        return null
    }

    override fun pluginInactived(aContext: Context?): Boolean
    {
        return false
    }

    override fun pluginActived(aContext: Context?): Boolean
    {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?)
    {
    }

    override fun pluginDestory()
    {
        // Undoes both registrations from pluginInit, using the same slot id.
        val wsrbeu = WSRBEU.shared()
        wsrbeu.removeListener(this)
        wsrbeu.slotUnregister(SLOT_HYTARCK_CALLBACK)
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean
    {
        return false
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean
    {
        return false
    }

    override fun eventTriggered(aEvent: KGEvent?): Boolean
    {
        // The !! throws on a null event. A null or empty name makes the method return false.
        val eventName = aEvent!!.getName()
        if (eventName.isNullOrEmpty())
        {
            return false
        }

        if (eventName == "event.platform.event.statistics")
        {
            val ctx = aEvent.get("arg.context")
            // The context is only checked for presence and type and is not passed on. An event
            // without a Context under "arg.context" is ignored.
            if (null != ctx && ctx is Context)
            {
                val statisticsName = aEvent.get("arg.event.statistics.name")
                // The cast throws if the name argument is a non-String value. A missing name
                // arrives as null and trackEvent drops it.
                trackEvent(statisticsName as String?)
            }
        }

        // Returns false on every path, including after a statistics event has been handled.
        return false
    }

    /*
       track事件,调用海外方法
     */
    fun trackEvent(aEventName: String?)
    {
        if (aEventName.isNullOrEmpty())
        {
            return
        }

        // Each call starts its own thread, so the ptkj call and the slot message run off the
        // caller's thread.
        val thread: Thread = object : Thread()
        {
            override fun run()
            {
                // The !! below requires a plugin to be registered under this exact id.
                val plugin = WSRBEU.shared().getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin") as com.brinorel.mdeivy.wsrbe.ptkj.Plugin?

                val aMap = HashMap<String,Any>()
                // The same map that is passed to trackEvent is sent on afterwards, so any entries
                // trackEvent puts into it travel with the result.
                val ret = plugin!!.trackEvent(aMap, aEventName)

                // trackCallBack reads the result back under this key.
                aMap["arg.return"] = ret
                WSRBEU.shared().slotMessage(SLOT_HYTARCK_CALLBACK, aMap)
                return
            }
        }
        thread.start()
    }

    // Maps a fixed set of raw names to statistics ids by exact, case-sensitive match; any other
    // name, or null, gives null. For example, "login success" gives "loginsuccess" and
    // "googlelogin" gives "google".
    fun eventFilter(aName: String?) : String?
    {
        var ret : String? = null

        when (aName)
        {
            "joinok" -> ret = "joinok"
            "joinfail" -> ret = "joinfail"

            "login success" -> ret = "loginsuccess"
            "gplogin" -> ret = "gplogin"
            "gploginok" -> ret = "gploginok"
            "gploginfail" -> ret = "gploginfail"

            "fblogin" -> ret = "fblogin"
            "fbloginok" -> ret = "fbloginok"
            "fbloginfail" -> ret = "fbloginfail"

            "guestlogin" -> ret = "guestlogin"
            "guestloginok" -> ret = "guestloginok"
            "guestloginfail" -> ret = "guestloginfail"

            "yklogin" -> ret = "yklogin"

            "googlelogin" -> ret = "google"
            "signup" -> ret = "signip"

            "normal games" -> ret = "normalgames"
            "small games" -> ret = "smallgames"

            "first chushihua" -> ret = "firstchushihua"
            "nchushihua ok" -> ret = "nchushihuaok"
            "chushihua black" -> ret = "chushihuablack"

            "join" -> ret = "join"

            "login SDK" -> ret = "loginSDK"
        }

        return ret
    }

    override fun slotHandled(aId: String?, aArgs: Map<String, Any>?)
    {
        if (aId == SLOT_HYTARCK_CALLBACK)
        {
            // The !! requires the slot message to carry a non-null argument map.
            trackCallBack(aArgs!!)
        }
    }

    /*
        trackEvent()的回调
     */
    private fun trackCallBack(aMap: Map<String, Any>)
    {
        val ret = aMap["arg.return"]
        // A missing "arg.return" or a non-Int value falls to the else branch, which sends the
        // "joinfail" statistic.
        if (ret is Int)
        {
            val eventStatisticsName = aMap["dotName"] as String?
        }
        else
        {
            WSRBEU.shared().sendCustomEventStatistics("joinfail")
        }
    }
}
