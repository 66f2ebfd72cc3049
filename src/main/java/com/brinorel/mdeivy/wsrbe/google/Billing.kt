/*
 * Wraps the Google Play Billing Library behind the KHBilling interface and reports every outcome
 * to a QZTradeDelegate and an optional KHBilling.StateListener. billingInit builds one
 * BillingClient and starts its connection; a successful setup marks the object connected and
 * replays purchases already made through queryPurchases. requestProducts queries SKU details and
 * caches them, and purchase can launch a buy flow only for a product in that cache, so products
 * must be requested first. Purchase results go through dealWithOnPurchasesUpdated into
 * completeOrder or choFailure, and consume then consumes the purchase held in mPurchase and
 * reports through dealWithOnConsumeResponse. The flags isConnected and isPurchasing, together with
 * mOrder and mPurchase, are the state that these steps share.
 */
package com.brinorel.mdeivy.wsrbe.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KHBilling
import com.brinorel.mdeivy.wsrbe.KHLog
import com.brinorel.mdeivy.wsrbe.LVOrder
import com.brinorel.mdeivy.wsrbe.QZTradeDelegate
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError

/**
 * Billing implementation for the "gp" channel; the constructor arguments fill the two interface
 * properties, while the callbacks read the separate mTradeListener field.
 */
@Suppress("PropertyName")
class Billing(tradeListener: QZTradeDelegate?, isProcessptments: Boolean):YQConstants, KHBilling {
    /**
     * Set once from the constructor; canProcessptments reports isConnected, not this value.
     */
    override val isProcessptments: Boolean
    /**
     * Holds the constructor's delegate, but every method here reports through mTradeListener,
     * which is filled only by the plugin lookup in requestProducts and choSuccess.
     */
    override var tradeListener: QZTradeDelegate?
    var publicKey:String?=null
    private var mContext:Context? = null
    /**
     * Built at most once, by the first billingInit call that passes both required params; later
     * billingInit calls keep it.
     */
    private var mBillingClient:BillingClient? = null
    private var mStateListener: KHBilling.StateListener?=null
    /**
     * The order being bought, set by purchase and cleared by choFailure or once a consume is
     * dispatched.
     */
    private var mOrder:LVOrder?=null
    /**
     * Last purchase handed to completeOrder; choSuccess, consume and the consume and acknowledge
     * handlers read its token and identifiers.
     */
    private var mPurchase:Purchase?=null
    private var mTradeListener:QZTradeDelegate? = null

    /**
     * Becomes true only after a setup result of OK and false on any disconnect; requestProducts,
     * purchase and consume refuse to run while it is false.
     */
    var isConnected   :Boolean = false
    /**
     * Blocks a second purchase call while a flow runs; each purchases-updated callback and
     * choFailure and choSuccess clear it.
     */
    var isPurchasing  :Boolean = false
    /**
     * Counts reconnects started from onBillingServiceDisconnected; nothing in this class resets
     * it, so retries stop once it reaches the bound checked there.
     */
    var connectCounter :Int = 0
        private set

    /**
     * Both maps are keyed by SKU and are cleared and refilled together on every successful product
     * query, so they always describe the same latest result.
     */
    private val mProducts       : HashMap<String,BKProduct>     = HashMap()
    private val mSkuDetailsList : HashMap<String,SkuDetails>    = HashMap()

    init {
        this.tradeListener = tradeListener
        this.isProcessptments = isProcessptments
    }

    /**
     * Forwards each setup result to the SDK's googleServerSetupListener, with a ZRError built from
     * the response code and debug message when the result is not OK.
     */
    private val mBillingClientStateListener: BillingClientStateListener = object: BillingClientStateListener {
        //链接Billing libraey回调
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            WSRBEU.shared().googleServerSetupListener?.onGoogleServerSetup(ok,
                if (ok) null else ZRError(billingResult.responseCode, billingResult.debugMessage))
            // Only an OK setup marks the client usable; any other code leaves isConnected false,
            // so later calls fail with "not connect" errors.
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                isConnected     = true
                isPurchasing    = false
                // Pick up purchases the player already made.
                queryPurchases()
            }
        }

        //Billing libraey服务失败回调
        override fun onBillingServiceDisconnected() {
            val client: BillingClient? = mBillingClient
            if(connectCounter < 900) {
                // Reconnects with this same listener, so the next setup result takes the same path
                // and again triggers queryPurchases on success.
                client?.startConnection(this)
                connectCounter += 1
            }
            // Cleared whether or not a retry was started, so calls made during a reconnect are
            // refused until setup succeeds again.
            isConnected = false
        }

    }

    /**
     * Replays in-app purchases the store already holds, on every successful setup and on
     * ActivityOnResume; it does nothing until the client is ready.
     */
    fun queryPurchases() {
        val client: BillingClient? = mBillingClient
        if (client != null && client.isReady) {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()
            client.queryPurchasesAsync(params) { billingResult, purchaseList ->
                for (purchase in purchaseList) {
                    // Pending purchases are skipped here, and when the SDK request has not
                    // succeeded every purchase is left untouched for a later query.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && isSDKInitSuccess()) {

                        // A pre-registration reward has no order: the platform grants it instead.
                        if (purchase.skus.any { isPreRegistrationRewards(it) }) {
                            sendPreRegistrationRewards(purchase)
                        } else {
                            completeOrder(purchase)
                        }

                    }
                }

            }
        }

    }

    /**
     * Validates the requested products, then starts an async SKU details query whose answer
     * arrives in dealWithOnSkuDetailsResponse.
     */
    override fun requestProducts(aActivity: Activity?,aProducts: Array<BKProduct?>?) {
        // Uses the cached delegate or looks up the plugin class by name and caches it if it
        // implements QZTradeDelegate; with neither, the call returns without any callback.
        val listener: QZTradeDelegate? = mTradeListener ?: run {
            val plugin = WSRBEU.shared().getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin")
            if(plugin != null && plugin is QZTradeDelegate) {
                mTradeListener = plugin
                plugin
            }
            else {
                mTradeListener
            }
        }
        if(listener==null)return

        // Every entry must be non-null with a non-empty identifier: for example [A, null] stops at
        // index 1 and reports error 300100.
        var valid   : Boolean   = aProducts != null
        var count   : Int       = 0
        if(valid) {
            count = aProducts?.size ?: return
            valid = count > 0
        }

        var skuList: Array<String?>? = null
        if(valid) {
            skuList = arrayOfNulls<String>(count)
            for(i in 0 until count) {
                val product: BKProduct? = aProducts?.get(i)
                if(product == null) {
                    valid = false
                    break
                }
                else {
                    val sku:String? = product.identifier
                    if(sku == null || sku.isEmpty()) {
                        valid = false
                        break
                    }

                    skuList[i] = sku
                }
            }
        }

        if(valid== false) {
            listener.requestProductsFailure(ZRError(300100,
                "Invalid product id"))
            return
        }

        val client: BillingClient? = mBillingClient
        if(client == null || isConnected == false) {
            listener.requestProductsFailure(ZRError(300303,
                "Google is not connect"))
            return
        }

        // Paired with endRequestingProducts, which dealWithOnSkuDetailsResponse calls on each of
        // its paths.
        mStateListener?.startRequestProducts(this)

        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        // The loop above filled every slot when valid stayed true, so requireNoNulls does not
        // throw here.
        params.setSkusList(skuList!!.requireNoNulls().toList()).setType(BillingClient.SkuType.INAPP)
        client.querySkuDetailsAsync(params.build(),mSkuDetailsResponseListener)

    }

    private val mSkuDetailsResponseListener: SkuDetailsResponseListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        dealWithOnSkuDetailsResponse(billingResult,skuDetailsList)
    }

    /**
     * Checks the delegate, the connection and the response code in that order, each failure ending
     * the request; on success it rebuilds both caches and hands the products to
     * requestProductsSuccess.
     */
    fun dealWithOnSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        val listener: QZTradeDelegate? = mTradeListener
        val stateListener: KHBilling.StateListener? = mStateListener

        if(listener == null) {
            stateListener?.endRequestingProducts(this)
            return
        }

        val client: BillingClient? = mBillingClient
        if(client == null || isConnected == false) {
            stateListener?.endRequestingProducts(this)
            listener.requestProductsFailure(ZRError(300303,
                "Google is not connect"))
            return
        }
        if(billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val errorMessage: String = "" + billingResult.responseCode + "|" + billingResult.debugMessage
            stateListener?.endRequestingProducts(this)
            listener.requestProductsFailure(ZRError(300303,
                errorMessage))
            return
        }

        // Products from earlier queries are dropped, so buying one that is absent from this result
        // fails with "Unknown product id".
        mProducts.clear()
        mSkuDetailsList.clear()

        val productArrayList:Array<BKProduct?>
        // An OK result with an empty list is still reported as success with an empty array.
        if(skuDetailsList!!.isEmpty()) {
            productArrayList = arrayOfNulls<BKProduct>(0)
        }
        else {
            productArrayList = arrayOfNulls<BKProduct>(skuDetailsList.size)
            val locale = WSRBEU.shared().getLocale()
            val billingChannel = billingChannel()
            for(i in skuDetailsList.indices) {
                val skuDetails:SkuDetails = skuDetailsList[i]
                // The price amount is in micro-units of the currency, for example 990000 for a
                // price of 0.99.
                val product : BKProduct = BKProduct(
                    skuDetails.sku, billingChannel, locale,
                    skuDetails.title, skuDetails.description, skuDetails.price,
                    skuDetails.priceCurrencyCode, "",
                    skuDetails.priceAmountMicros, "")

                val identifier: String = skuDetails.sku
                productArrayList[i] = product
                mProducts[identifier] = product
                mSkuDetailsList[identifier] = skuDetails
            }
        }

        stateListener?.endRequestingProducts(this)
        listener.requestProductsSuccess(productArrayList)

    }

    override fun canProcessptments(): Boolean {
        return isConnected
    }



    /**
     * Needs a Context under "arg.context" and a String under "mosdk_google_iab_public_key",
     * otherwise it returns false. A true result means the client exists, not that it is connected;
     * the connection outcome arrives later in mBillingClientStateListener.
     */
    override fun billingInit(aParams: Map<String?, Any?>?): Boolean {
        aParams ?: return false
        var result: Boolean = false

        var value = aParams["arg.context"]
        if(value != null && value is Context) {
            val context: Context = value

            value = aParams["mosdk_google_iab_public_key"]
            if(value != null && value is String) {
                publicKey = value

                // A repeated call still stores the new public key but keeps the existing client
                // and first context.
                if(mBillingClient != null) {
                    result = true
                    return result
                }

                mContext = context

                val client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build()
                mBillingClient = client
                try {
                    client.startConnection(mBillingClientStateListener)
                }
                catch (ex: Exception) {
                    // A failed startConnection is only printed; billingInit still returns true and
                    // isConnected stays false.
                    ex.printStackTrace()
                }

                result = true
            }
        }

        return result
    }



    /**
     * Re-queries purchases so ones finished while the app was in the background are reported.
     */
    fun ActivityOnResume(aContext: Context?) {
        queryPurchases()

    }

    /**
     * Play Billing reports results through mPurchasesUpdatedListener, so no activity result is
     * handled here.
     */
    override fun billingActivityResult(aContext: Context?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        return false
    }

    fun ActivityOnStop(aContext: Context?) {

    }

    override fun billingChannel(): String {
        return "gp"
    }

    override fun billingDestroy(aParams: Map<String?, Any?>?) {

    }

    override fun setStateListener(aListener: KHBilling.StateListener?) {
        mStateListener = aListener
    }

    /**
     * Throws if setStateListener has not been given a non-null listener first.
     */
    override fun getStateListener(): KHBilling.StateListener {
        return mStateListener!!
    }


    override fun billingName(): String {
        return "Google Billing"
    }

    override fun purchase(aActivity: Activity?,aOrder: LVOrder?){
        val listener: QZTradeDelegate? = mTradeListener
        if(listener == null)return

        if(aActivity == null) {
            listener.buyProductFailure(ZRError(100103, "Invalid activity"))
            return
        }
        if(aOrder == null) {
            listener.buyProductFailure(ZRError(100103, "Invalid order"))
            return
        }

        if(isPurchasing) {
            listener.buyProductFailure(ZRError(300103, "Purchasing"))
            return
        }

        val client = mBillingClient
        if(client == null || isConnected == false) {
            listener.buyProductFailure(ZRError(300301,
                "Invalid billingClient"))
            return
        }

        mStateListener?.startBuyProduct(this)

        isPurchasing = true
        mOrder      = aOrder

        val productId: String? = aOrder.getProduct().identifier
        // choFailure returns Unit, so this returns from purchase after ending the buy and clearing
        // isPurchasing and mOrder.
        val skuDetails = getSkuDetails(productId) ?: return choFailure("Unknown product id $productId")

        val flowParams = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(mOrder!!.getID())
            .setSkuDetails(skuDetails)
            .build()

        // The library expects launchBillingFlow to be called on the main thread, hence
        // runOnUiThread.
        aActivity.runOnUiThread(Runnable {
            client.launchBillingFlow(aActivity, flowParams)
        })

    }

    /**
     * Consumes the purchase held in mPurchase. Each early exit calls endConsume itself; after a
     * dispatch, dealWithOnConsumeResponse calls it.
     */
    override fun consume() {
        val listener: QZTradeDelegate? = mTradeListener
        val stateListener: KHBilling.StateListener? = mStateListener

        stateListener?.startConsume(this)

        if(listener == null) {
            stateListener?.endConsume(this)
            return
        }

        val client: BillingClient? = mBillingClient
        if(client == null || isConnected == false) {
            stateListener?.endConsume(this)
            listener.consumeFailure(ZRError(300301,
                "Invalid billingClient"))
            return
        }

        val purchase: Purchase? = mPurchase
        if(purchase == null) {
            stateListener?.endConsume(this)
            listener.consumeFailure(ZRError(100102, "Invalid purchase"))
            return
        }

        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            //Consumption
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            client.consumeAsync(consumeParams, mConsumeResponseListener)

            // mPurchase is kept so the consume response can still read its account identifiers.
            mOrder = null

        }

    }

    private val mConsumeResponseListener: ConsumeResponseListener = ConsumeResponseListener { billingResult, purchaseToken -> //回调消息

        dealWithOnConsumeResponse(billingResult,purchaseToken)

    }

    // Consumes outside a buy flow (owned or rewarded purchases) are not the game's: it is not told.
    private val mSideConsumeResponseListener: ConsumeResponseListener = ConsumeResponseListener { billingResult, purchaseToken ->
        KHLog.info("Consumed %s: %d", purchaseToken ?: "", billingResult.responseCode)
    }

    /**
     * Returns null for a null id or for an id absent from the latest product query.
     */
    fun getSkuDetails(skuString: String?): SkuDetails? {
        skuString ?: return null
        return mSkuDetailsList[skuString]
    }


    /**
     * Gates all purchase handling on the SDK's own request having succeeded.
     */
    private fun isSDKInitSuccess(): Boolean {
        var result: Boolean = false
        result = WSRBEU.shared().isRequestSuccessfully()
        return result
    }

    // Pre-registration reward SKUs are configured as a comma separated list.
    private fun isPreRegistrationRewards(presku: String): Boolean {
        val value = WSRBEU.shared().getValue("mosdk_google_pre_registration_rewards")
        if(value != null) {
            val preRewardsString: String = value
            if(preRewardsString.isEmpty() == false) {
                val preRewardsArray: List<String> = preRewardsString.split(",")
                for(item in preRewardsArray) {
                    if(item == presku) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Sends a reward purchase to the SDK only when the game server and role name are both
     * non-empty; otherwise it stays unconsumed and comes back on the next queryPurchases.
     */
    private fun sendPreRegistrationRewards(aPurchase: Purchase?) {
        val sdk: WSRBEU = WSRBEU.shared()
        val zoneId = sdk.getmGameServer()
        val zoneRole = sdk.getmGameRoleName()
        if(zoneId == null || zoneId.isEmpty() || zoneRole == null || zoneRole.isEmpty()) {
            return
        }

        if(aPurchase == null)return

        val event = KGEvent(this, "mosdk_evetnt_send_google_pre_registration_rewards")
        // sendPreRegistrationRewardsCallBack reads the purchase back under this same key.
        event.put("aPurchase", aPurchase)
        sdk.trigger(event)
    }

    /**
     * Consumes the reward purchase with mSideConsumeResponseListener, so the delegate gets no
     * consume callback; the map must hold a Purchase under "aPurchase".
     */
    fun sendPreRegistrationRewardsCallBack(aMap: Map<String, Any?>) {
        val aPurchase: Purchase? = aMap["aPurchase"] as Purchase?

        if(aPurchase!!.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val client: BillingClient? = mBillingClient
            if(client != null && client.isReady) {
                //Consumption
                val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(aPurchase.purchaseToken)
                    .build()
                client.consumeAsync(consumeParams, mSideConsumeResponseListener)
            }
        }

    }

    private val mPurchasesUpdatedListener: PurchasesUpdatedListener = PurchasesUpdatedListener{ billingResult, purchases -> //回调消息

        dealWithOnPurchasesUpdated(billingResult,purchases)

    }

    /**
     * Clears isPurchasing for every result, then branches on the response code. Disconnects start
     * a reconnect, cancels report 300106, owned items are consumed quietly and reported as
     * failures, and OK completes each purchased item.
     */
    private fun dealWithOnPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val result = billingResult.responseCode
        val listener = mTradeListener
        @Suppress("LocalVariableName")
        val stateListener = mStateListener

        isPurchasing = false
        when(result) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                val client = mBillingClient
                if(client != null) {
                    client.startConnection(mBillingClientStateListener)
                }
                stateListener?.endBuyProduct(this)
                if(listener != null) {
                    val errorMessage = "" + billingResult.responseCode + "|" + billingResult.debugMessage
                    listener.buyProductFailure(ZRError(300107, errorMessage))
                }
            }
            BillingClient.BillingResponseCode.OK -> {
                // An OK result is taken to carry a non-null purchase list.
                for(purchase in purchases!!) {
                    if(isSDKInitSuccess()) {
                        when(purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {

                                completeOrder(purchase)

                            }
                            // Pending purchases wait and are completed by a later queryPurchases
                            // once they reach the purchased state.
                            Purchase.PurchaseState.PENDING -> {
                                //Async
                            }
                            else -> {
                                // choFailure runs once for each purchase in any other state.
                                choFailure("Unprocessed purchase state " + purchase.getPurchaseState())
                            }
                        }
                    }

                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                stateListener?.endBuyProduct(this)
                if(listener != null) {
                    listener.buyProductFailure(ZRError(300106, billingResult.debugMessage))
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val client = mBillingClient
                if(client != null && isConnected) {
                    if(purchases != null && purchases.isEmpty() == false) {
                        for (purchase:Purchase in purchases) {
                            if(isSDKInitSuccess() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                //Consumption
                                val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build()
                                client.consumeAsync(consumeParams, mSideConsumeResponseListener)
                            }
                        }
                    }
                }

                // The user already owns the product: owned purchases are consumed and the purchase is reported as failed.
                stateListener?.endBuyProduct(this)
                listener?.let {
                    val errorMessage = "" + billingResult.responseCode + "|" + billingResult.debugMessage
                    it.buyProductFailure(ZRError(300107, errorMessage))
                }
            }
            else -> {
                stateListener?.endBuyProduct(this)
                if(listener != null) {
                    val errorMessage = "" + billingResult.responseCode + "|" + billingResult.debugMessage
                    listener.buyProductFailure(ZRError(300107, errorMessage))
                }
            }
        }

    }

    fun dealWithOnConsumeResponse(billingResult: BillingResult, purchaseToken: String?) {
        val errorMessage = "" + billingResult.responseCode + "|" + billingResult.debugMessage
        val listener = mTradeListener
        val stateListener = mStateListener
        stateListener?.endConsume(this)

        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchase = mPurchase

            val params :HashMap<String,Any?> = hashMapOf(
                "arg.channel" to billingChannel(),
            )
            // arg.order is the order id the buy flow gave the last completed purchase held in
            // mPurchase.
            if(purchase != null)params["arg.order"] = purchase.accountIdentifiers?.obfuscatedAccountId

            //成功
            listener!!.consumeSuccess(params)
        }
        else {
            //消耗失败
            val e = ZRError(300303,
                "Result: $errorMessage")
            listener!!.consumeFailure(e)
        }

    }

    private val mAcknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener{ billingResult: BillingResult -> //回调消息

        dealWithOnAcknowledgePurchaseResponse(billingResult)

    }

    /**
     * Same shape as dealWithOnConsumeResponse, but "arg.order" comes from the purchase's developer
     * payload.
     */
    fun dealWithOnAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val errorMessage = "" + billingResult.responseCode + "|" + billingResult.debugMessage
        val listener = mTradeListener
        val stateListener = mStateListener
        stateListener?.endConsume(this)

        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchase = mPurchase

            val params :HashMap<String,Any?> = hashMapOf(
                "arg.channel" to billingChannel(),
            )
            if(purchase != null)params["arg.order"] = purchase.developerPayload

            //成功
            listener!!.consumeSuccess(params)
        }
        else {
            //消耗失败
            val e = ZRError(300303,
                "Result: $errorMessage")
            listener!!.consumeFailure(e)
        }

    }

    /**
     * Stores the purchase before choSuccess, which reads it, and before consume, which later
     * consumes it.
     */
    private fun completeOrder(aPurchase: Purchase) {
        mPurchase = aPurchase

        choSuccess()

        isPurchasing = false

    }

    /**
     * Resets the buy state before reporting, so a new purchase can start even when no delegate is
     * set.
     */
    private fun choFailure(aMessage:String) {
        isPurchasing    = false
        mOrder          = null

        val listener: QZTradeDelegate? = mTradeListener
        val stateListener: KHBilling.StateListener? = mStateListener
        stateListener?.endBuyProduct(this)
        listener ?: return

        listener.buyProductFailure(ZRError(300105, aMessage))
    }

    /**
     * Ends the buy, resolves the delegate the same way as requestProducts, and reports the store
     * order id, original JSON and signature along with the channel.
     */
    private fun choSuccess() {
        isPurchasing = false

        var listener: QZTradeDelegate? = mTradeListener
        @Suppress("LocalVariableName")
        val stateListener = mStateListener
        stateListener?.endBuyProduct(this)

        listener = listener ?: run {
            val plugin = WSRBEU.shared().getPlugin("com.brinorel.mdeivy.wsrbe.ptkj.Plugin")
            if(plugin != null && plugin is QZTradeDelegate) {
                mTradeListener = plugin
                plugin
            }
            else {
                mTradeListener
            }
        }

        listener = listener ?: return

        val purchase = mPurchase
        if(purchase == null) {
            listener.buyProductFailure(ZRError(100102, "Invalid purchase"))
            return
        }

        val params :HashMap<String,Any?> = hashMapOf(
            "arg.channel" to billingChannel(),
            "gp_order" to purchase.orderId,
            "gp_json" to purchase.originalJson,
            "gp_sign" to purchase.signature,
        )
        val obfuscatedAccountId = purchase.accountIdentifiers!!.obfuscatedAccountId
        if(obfuscatedAccountId != null)params["arg.order"] = obfuscatedAccountId

        listener.buyProductSuccess(params)

    }

    /**
     * True only for a stored key that is non-null and non-empty.
     */
    fun isPublicKeySet(): Boolean {
        val key = publicKey
        return key != null && key.isEmpty() == false
    }

}
