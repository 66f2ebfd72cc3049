package com.brinorel.mdeivy.wsrbe.gamecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.sc.MOClient

/**
 * Game-flow control. The platform server decides, in the initResult of the AAS sync, whether the
 * game flow is free (0) or under control (1). While it is under control, purchases go only through
 * the platform's own flow (isPolicyControl, read by WSRBEU.purchaseProduct).
 */
class Plugin : LMPlugin, YQConstants, KGEventListener {

    @Volatile
    private var mPolicyControl = false
    private var mListening = false

    override fun pluginId(): String {
        return "com.brinorel.mdeivy.wsrbe.gamecore.Plugin"
    }

    override fun pluginName(): String? {
        return "gamecore"
    }

    override fun pluginVersion(): String? {
        return "1.0"
    }

    override fun pluginInVersion(): String? {
        return "Game core"
    }

    override fun pluginInit(aContext: Context?): Boolean {
        // ApplicationInit(app) and initPlugins both init this plugin; it listens once.
        if (!mListening) {
            WSRBEU.shared().addListener(this)
            mListening = true
        }
        return true
    }

    override fun pluginDestory() {
        WSRBEU.shared().removeListener(this)
        mListening = false
    }

    override fun pluginOnDestroy(aContext: Context?) {
    }

    override fun pluginActived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
        return false
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        return false
    }

    /**
     * True while the game flow is under control.
     */
    fun isPolicyControl(): Boolean {
        return mPolicyControl
    }

    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        val name = aEvent?.name
        if (name.isNullOrEmpty()) {
            return false
        }
        when (name) {
            // Fired once the plugins are loaded; the AAS client of that sync is already set.
            "event.platform.ip.status" -> {
                mPolicyControl = 1 == WSRBEU.shared().aasClient?.initResult
            }
            "event.platform.game.flow.under.control" -> mPolicyControl = true
            "event.platform.game.flow.without.control" -> mPolicyControl = false
            // Server 0 is where the game goes while its flow is under control.
            "event.platform.should.goto.server0" -> mPolicyControl = true
            "event.platform.get.server.status" -> requestServerStatus(aEvent.get("arg.activity") as? Activity)
        }
        // Other listeners see these events too.
        return false
    }

    /**
     * Syncs with the platform server on a worker thread, then, on the main thread, takes the new
     * client and fires the game-flow event of its initResult as the start-up sync does. A failed
     * sync leaves everything as it was.
     */
    private fun requestServerStatus(aActivity: Activity?) {
        val wsrbeu = WSRBEU.shared()
        val context: Context = aActivity?.applicationContext ?: wsrbeu.getApplication() ?: return
        object : Thread() {
            override fun run() {
                val client = MOClient.sync(context)
                Handler(Looper.getMainLooper()).post {
                    if (client != null && client.isRequestSuccessfully) {
                        wsrbeu.aasClient = client
                        when (client.initResult) {
                            0 -> wsrbeu.gameFlowIsWithoutControl(aActivity)
                            1 -> wsrbeu.gameFlowIsUnderControl(aActivity)
                            else -> wsrbeu.gameFlowHasError(aActivity)
                        }
                    }
                }
            }
        }.start()
    }
}
