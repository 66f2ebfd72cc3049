/*
 * Forwards completed purchases and named statistics events from the host SDK's event bus to
 * AppsFlyer. pluginInit reads the configured app id and key, then initializes and starts AppsFlyer
 * with this object as the conversion listener. Only after that does it set isInited and register
 * for events. eventTriggered ignores everything until isInited is set. pluginDestory unregisters
 * and clears the flag, so a later pluginInit initializes again. The conversion callbacks take no
 * action.
 */
package com.brinorel.mdeivy.wsrbe.appsflyer

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants

class Plugin : YQConstants,LMPlugin,KGEventListener,AppsFlyerConversionListener {
    /**
     * appID and appKey are assigned only once AppsFlyer has been started.
     */
    var appID: String ?= null
        private set
    var appKey: String? = null
        private set
    var isInited: Boolean = false
        private set

    override fun pluginId(): String = "com.brinorel.mdeivy.wsrbe.appsflyer.Plugin"

    override fun pluginVersion(): String ="1.13.0"

    override fun pluginInVersion(): String = "1.0.10003"

    override fun pluginActived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?) {
    }

    override fun pluginName(): String = "AppsFlyer SDK"

    /**
     * Results: true if already initialized; false for a null context; true without initializing
     * when the app id is missing; false when the key is missing.
     */
    override fun pluginInit(aContext: Context?): Boolean {
        if (isInited) {
            return true
        }
        if (aContext == null) {
            return false
        }
        val wsrbeu = WSRBEU.shared()
        val aAppId = wsrbeu.getValue("mosdk_appsflyer_app_id")
        // This case returns true, but isInited stays false and no listener is added, so all events
        // are ignored.
        if (aAppId.isNullOrEmpty()) {
            return true
        }
        val aAppKey = wsrbeu.getValue("mosdk_appsflyer_app_key")
        if (aAppKey.isNullOrEmpty()) {
            return false
        }
        val context = aContext.applicationContext
        val instance = AppsFlyerLib.getInstance()
        // Uses the application context, so AppsFlyer holds no Activity passed in by the caller.
        instance.init(aAppKey, this, context)
        instance.start(context)
        appID = aAppId
        appKey = aAppKey
        isInited = true
        return init()
    }

    override fun pluginDestory() {
        // After this call the bus stops delivering events here, and isInited lets pluginInit run
        // the full setup again.
        WSRBEU.shared().removeListener(this)
        isInited = false
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
        return false
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        return false
    }

    /**
     * Every path returns false, including the ones that log an event.
     */
    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        if (!isInited || aEvent == null) {
            return false
        }

        val name = aEvent.name
        if (name == null || name.isEmpty()) {
            return false
        }

        when (name) {
            "event.platform.billing.start" -> {

            }
            "event.platform.billing.end" -> {
                // A missing channel, product or context, or one of the wrong type, ends handling
                // with nothing logged.
                val channel = aEvent.get("arg.channel")
                if (channel == null || channel !is String) {
                    return false
                }

                val product = aEvent.get("arg.product")
                if (product == null || product !is BKProduct) {
                    return false
                }

                val context = aEvent.get("arg.context")
                if (context == null || context !is Context) {
                    return false
                }
                var currency = product.currencyCode
                var revenue = product.getFloatP()

                // For type "e", revenue is 0.032 times pAmountMicros in USD; for example, 1000
                // gives 32.0. Other types keep getFloatP() and the product's own currency code.
                if ("e" == product.type) {
                    val microsInUSD = 0.032F

                    val aAmountMicros = product.pAmountMicros
                    revenue = microsInUSD * aAmountMicros
                    currency = "USD"
                }

                val instance = AppsFlyerLib.getInstance()

                // The channel string is sent as the content type and the product identifier as the
                // content id.
                val eventValue = HashMap<String, Any> ()
                eventValue.put (AFInAppEventParameterName.REVENUE, revenue)
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, channel);
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, product.identifier)
                eventValue.put(AFInAppEventParameterName.CURRENCY, currency)

                instance.logEvent(context, AFInAppEventType.PURCHASE, eventValue)
            }
            "event.platform.event.statistics" -> {
                val context = aEvent.get("arg.context")
                if (context == null || context !is Context) {
                    return false
                }

                // An event without a name is not logged; a name of another type throws.
                val eventName = aEvent.get("arg.event.statistics.name") as String? ?: return false

                // The event is logged with no parameter map, under the name the event carried.
                AppsFlyerLib.getInstance().logEvent(context, eventName, null)
            }
        }
        return false
    }

    private fun init() : Boolean {
        val wsrbeu = WSRBEU.shared()
        wsrbeu.addListener(this)
        return true
    }

    /**
     * AppsFlyer delivers attribution and conversion results here, but none of them are used.
     */
    override fun onAppOpenAttribution(map: Map<String, String>) {
    }

    override fun onAttributionFailure(message: String) {
    }

    override fun onConversionDataFail(message: String) {
    }

    override fun onConversionDataSuccess(map: Map<String, Any>) {
    }

}
