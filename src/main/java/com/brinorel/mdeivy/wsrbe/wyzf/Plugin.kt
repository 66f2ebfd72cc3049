/*
 * Runs an in-game purchase through a choice of alternative payment styles. When
 * "event.platform.wyzf.start" arrives, it looks up the product in a discount list cached from an
 * earlier "event.platform.get.discountinfor.success" event, stores the purchase arguments in
 * fields and opens a style-selection screen. That screen calls back a select_ method: two
 * re-trigger the platform purchase event, most open a web checkout in a browser or an in-app
 * activity, and select_b runs a flow through a separately installed app. That flow creates a
 * server order on a background thread, launches the other app for a result, then completes the
 * order on another thread; both results return through slots registered in pluginInit and end at
 * the shared trade listener. Each later step reads the stored fields, so the start event must come
 * first.
 */
package com.brinorel.mdeivy.wsrbe.wyzf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.DLProductInfor
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.KHBilling
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.LVOrder
import com.brinorel.mdeivy.wsrbe.MOSlotListener
import com.brinorel.mdeivy.wsrbe.QZTradeDelegate
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.ZRError
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Vector

/**
 * One instance holds the arguments of one purchase at a time, and each new start event overwrites
 * them.
 */
class Plugin : YQConstants, LMPlugin, KGEventListener, KHBilling,
    SelectPtSytleListViewAdapter.SelectPtSytleListViewAdapterListener,
    PluginInstallListener.ExtralPluginInstallListener, MOSlotListener {
    private var activity: Activity? = null

    /**
     * Filled by requestProducts, which clears it on every call.
     */
    private val mProducts: Vector<BKProduct>

    /**
     * Stays null until the discount event arrives; until then getDiscountInfor finds nothing, and
     * the start event opens no screen.
     */
    private var mDiscountInfors: Array<DLProductInfor>? = null

    private var mStateListener: KHBilling.StateListener? = null

    private var mTradeListener: QZTradeDelegate? = null

    /**
     * These fields are captured from the start event and read later by the browser, activity,
     * order and purchase-event paths, none of which receive the arguments directly.
     */
    private var morlia_app_id: String? = null
    private var arg_activity: Activity? = null
    private var arg_aServer: String? = null
    private var arg_aRole: String? = null
    private var arg_product: BKProduct? = null
    private var arg_product_number: String? = null
    private var arg_aExtra1: String? = null
    private var arg_aExtra2: String? = null
    private var morlia_locale: String? = null
    /**
     * Set in select_b from configuration, then used to build the other app's activity class name
     * and sent to the server in completeOrder.
     */
    private var extra_plugin_package_name: String? = null
    /**
     * Non-null only while a package broadcast receiver is registered; both pluginAppInstalled and
     * pluginDestory unregister it and null it, so it is never unregistered twice.
     */
    private var pluginInstallListener: PluginInstallListener? = null

    constructor() {
        this.mProducts = Vector<BKProduct>()
    }

    constructor(activity: Activity?) {
        this.activity = activity
        this.mProducts = Vector<BKProduct>()
    }

    /**
     * Registers for events and for both slot ids; slotHandled only receives order results after
     * this has run.
     */
    override fun pluginInit(aContext: Context): Boolean {
        val shared = WSRBEU.shared()
        shared.addListener(this)

        shared.slotRegister(slot_id_create_order_for_extral_plugin, this)
        shared.slotRegister(slot_id_complete_order_for_extral_plugin, this)

        return true
    }

    /**
     * Undoes pluginInit and also drops a pending install receiver, which was registered on
     * arg_activity.
     */
    override fun pluginDestory() {
        val shared = WSRBEU.shared()
        shared.removeListener(this)

        shared.slotUnregister(slot_id_complete_order_for_extral_plugin)
        shared.slotUnregister(slot_id_create_order_for_extral_plugin)

        if (null != pluginInstallListener) {
            arg_activity!!.unregisterReceiver(pluginInstallListener)
            pluginInstallListener = null
        }
    }

    /**
     * Forwards to billingActivityResult, which is how the other app's result starts order
     * completion.
     */
    override fun pluginActivityResult(
        aActivity: Activity,
        aRequestCode: Int,
        aResultCode: Int,
        aData: Intent?
    ): Boolean {
        return billingActivityResult(aActivity, aRequestCode, aResultCode, aData)
    }

    override fun pluginNewIntent(aActivity: Activity, aIntent: Intent): Boolean {
        return false
    }

    override fun pluginActived(aContext: Context): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context): Boolean {
        return false
    }

    override fun pluginOnDestroy(aContext: Context) {
    }

    override fun pluginId(): String {
        return "com.brinorel.mdeivy.wsrbe.wyzf.Plugin"
    }

    override fun pluginName(): String {
        return "Wl Pt"
    }

    override fun pluginVersion(): String? {
        return null
    }

    override fun pluginInVersion(): String? {
        return null
    }

//    ---------------------------------------------------------------------------------
//     KGEventListener
//    ---------------------------------------------------------------------------------
    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        // A null event throws here; a null or empty name returns false before any name is
        // compared.
        val name = aEvent!!.name
        if (name == null || name.isEmpty()) {
            return false
        }

        if (name == "event.platform.wyzf.start") {
            val shared = WSRBEU.shared()
            //app_id
            val app_id = shared.getValue("mosdk_morlia_app_id")
            //locale
            val locale = shared.getValue("mosdk_locale")
            //arguments
            val aServer = aEvent.get("arg.server") as String
            val aRole = aEvent.get("arg.role") as String
            val product = aEvent.get("arg.product") as BKProduct
            val product_number = aEvent.get("arg.product.number") as String
            val aExtra1 = aEvent.get("arg.extra.1") as String
            val aExtra2 = aEvent.get("arg.extra.2") as String
            val title = shared.getValue("mosdk_gppackage_tpt_form_title")
            val activity = aEvent.get("arg.activity") as Activity

            // The product identifier is the key for both the discount lookup and the selection
            // screen.
            val identifier = product.identifier

            //get price info
            val discountInfor = getDiscountInfor(identifier)
            // With no matching discount entry the event returns true but stores nothing, so later
            // callbacks would still see the arguments of any earlier purchase.
            if (null == discountInfor) {
                //filure
                return true
            }

            //select flow
            //启动选择活动界面
            val intent = Intent(activity.applicationContext, DLSelectStyleActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("productID", identifier)
            intent.putExtra("origin", discountInfor.mOP)
            intent.putExtra("discount", discountInfor.mDP)
            activity.startActivity(intent)

            // Fields are stored after the screen is launched; the select_ callbacks read them
            // instead of the event.
            this.morlia_app_id = app_id
            arg_activity = activity
            this.arg_aServer = aServer
            this.arg_aRole = aRole
            this.arg_product_number = product_number
            this.arg_product = product
            this.arg_aExtra1 = aExtra1
            this.arg_aExtra2 = aExtra2
            this.morlia_locale = locale

            return true
        } else if (name == "event.platform.get.discountinfor.success") {
            // Replaces the whole cached list; a value of another type fails at this cast.
            mDiscountInfors = aEvent.get("arg.discount.infor") as Array<DLProductInfor>
            return false
        }
        return false
    }

    /**
     * Linear search for an exact mInforId match; with duplicates the first entry wins, and a null
     * list, an empty list or no match all give null.
     */
    private fun getDiscountInfor(aPID: String): DLProductInfor? {
        if (mDiscountInfors == null) {
            return null
        }
        if (mDiscountInfors!!.size == 0) {
            return null
        }

        for (i in mDiscountInfors!!.indices) {
            val entry = mDiscountInfors!![i]
            if (aPID == entry.mInforId) {
                return entry
            }
        }
        return null
    }

//    ---------------------------------------------------------------------------------
//     KHBilling
//    ---------------------------------------------------------------------------------
    override fun billingChannel(): String {
        return "d"
    }

    override fun billingName(): String {
        return "wl_pt"
    }

    override fun billingInit(aParams: Map<String?, Any?>?): Boolean {
        //setup
        return true
    }

    override fun billingDestroy(aParams: Map<String?, Any?>?) {
        //cleaup
    }

    override fun billingActivityResult(
        aContext: Context?,
        aRequestCode: Int,
        aResultCode: Int,
        aData: Intent?
    ): Boolean {
        // Only results carrying the request code used in openExtralPlugin are handled. All four
        // extras must be present, otherwise nothing is completed, and false is returned on every
        // path, including after completion starts.
        if (aRequestCode == pttAvtivityReturnCode) {
            if (null == aData) {
                return false
            }

            val bundle = aData.getExtras()
            if (null != bundle) {
                val dPt = bundle.getString("DPt")
                val gpOrder = bundle.getString("gp_order")
                val gpJson = bundle.getString("gp_json")
                val gpSign = bundle.getString("gp_sign")
                if (null == dPt) {
                    return false
                }
                if (null == gpOrder) {
                    return false
                }
                if (null == gpJson) {
                    return false
                }
                if (null == gpSign) {
                    return false
                }

                // completeOrder requires arg.channel and arg.order as strings and sends every
                // other string entry, here gpOrder, gpJson and gpSign, as extra form fields.
                val extra = HashMap<String, Any?>()
                extra["arg.channel"] = extral_plugin_channel
                extra["arg.order"] = dPt
                extra["gpOrder"] = gpOrder
                extra["gpJson"] = gpJson
                extra["gpSign"] = gpSign
                completeExtralPluginOrder(extra)
            }
        }
        return false
    }

    override val isProcessptments = false

    override fun canProcessptments(): Boolean {
        return false
    }

    override fun consume() {
    }

    /**
     * Without a shared trade listener nothing happens and mProducts keeps its old content.
     */
    override fun requestProducts(aActivity: Activity?, aProducts: Array<BKProduct?>?) {
        val shared = WSRBEU.shared()
        val delegate = shared.tradeListener
        if (null == delegate) {
            return
        }

        mProducts.clear()

        // A null array or a null element throws. Every product must have type "d": for types d, d,
        // x the first two are kept in mProducts, a failure is reported and success is never sent.
        for (i in aProducts!!.indices) {
            val product = aProducts[i]
            if (product!!.type != "d") {
                delegate.requestProductsFailure(ZRError(ZRError.MOERROR_PRODUCT_INVALID, "Invalid proudct type"))
                return
            }
            mProducts.addElement(product)
        }
        delegate.requestProductsSuccess(aProducts)
    }

    /**
     * These accessors store nothing; results are always reported through
     * WSRBEU.shared().tradeListener instead.
     */
    override fun setStateListener(aListener: KHBilling.StateListener?) {}

    override fun getStateListener(): KHBilling.StateListener? = null

    override var tradeListener: QZTradeDelegate?
        get() = null
        set(aListener) {}

//    ---------------------------------------------------------------------------------
    //     SelectPtSytleListViewAdapterListener
    //    ---------------------------------------------------------------------------------
    override fun select_n() {
        val shared = WSRBEU.shared()
        val event = KGEvent(shared, "event.platform.purcharse")
        event.put("arg.activity", arg_activity)
        event.put("arg.product", arg_product)
        event.put("arg.server", arg_aServer)
        event.put("arg.role", arg_aRole)
        event.put("arg.extra.1", arg_aExtra1)
        event.put("arg.extra.2", arg_aExtra2)
        shared.trigger(event)
    }

    /**
     * Triggers the same event with the same arguments as select_n.
     */
    override fun select_nn() {
        val shared = WSRBEU.shared()
        val event = KGEvent(shared, "event.platform.purcharse")
        event.put("arg.activity", arg_activity)
        event.put("arg.product", arg_product)
        event.put("arg.server", arg_aServer)
        event.put("arg.role", arg_aRole)
        event.put("arg.extra.1", arg_aExtra1)
        event.put("arg.extra.2", arg_aExtra2)
        shared.trigger(event)
    }

    override fun select_h() {
        startLoadContent("h")
    }

    override fun select_m() {
        startLoadContent("m")
    }

    override fun select_j() {
        startLoadContent("j")
    }

    override fun select_l() {
        startLoadContent("l")
    }

    override fun select_d() {
        startLoadContent("d")
    }

    override fun select_c() {
        startLoadContent("c")
    }

    override fun select_e() {
        startLoadContent("e")
    }

    override fun select_f() {
        startLoadContent("f")
    }

    override fun select_g() {
        startLoadContent("g")
    }

    override fun select_unkown() {
    }

    /**
     * Maps style letters to a scene: h and m give "stripeweb", j and l give "ck", and c to g are
     * passed through unchanged. shouldJump is checked with the letter, not the scene, so with jump
     * options "j" style j opens the browser with scene "ck". Other letters do nothing.
     */
    private fun startLoadContent(aStyle: String) {
        when (aStyle) {
            "h", "m" -> {
                if (shouldJump(aStyle)) {
                    openWithChrome("stripeweb")
                } else {
                    satrtWithThirdFlowStyle("stripeweb")
                }
            }
            "j", "l" -> {
                if (shouldJump(aStyle)) {
                    openWithChrome("ck")
                } else {
                    satrtWithThirdFlowStyle("ck")
                }
            }
            "c", "d", "e", "f", "g" ->                 //start flow style
                if (shouldJump(aStyle)) {
                    openWithChrome(aStyle)
                } else {
                    satrtWithThirdFlowStyle(aStyle)
                }

            else -> {}
        }
    }

    //open in chrome, or in any browser when chrome is missing
    private fun openWithChrome(aScene: String) {
        // Builds a checkout URL from the stored fields; a missing product throws here.
        val appId = morlia_app_id
        val locale = morlia_locale
        val role = arg_aRole
        val server = arg_aServer
        val product = arg_product
        var pid = product!!.identifier
        var number = arg_product_number
        var extral1 = arg_aExtra1
        var extral2 = arg_aExtra2

        //empty check
        if (null == number || number.isEmpty()) {
            number = ""
        }

        if (null == extral1 || extral1.isEmpty()) {
            extral1 = ""
        }

        if (null == extral2 || extral2.isEmpty()) {
            extral2 = ""
        }

        // The configured callback host is used when present; otherwise a fixed fallback host is
        // used.
        var host = WSRBEU.shared().getValue("mosdk_activity_call_back_host")
        if (null == host || host.isEmpty()) {
            host = "callback.example"
        }

        val user = WSRBEU.shared().getUser()
        val userId = if (null != user) user.id else null

        val builder = StringBuffer()
        // Only the role, server and extra values go through HWUtil.encodeURL; the app id, locale,
        // product id, number and user id are appended as they are, and a missing user gives an
        // empty userId.
        builder.append("https://").append(host)
            .append("/platform/a/c?").append("appId=").append(appId)
            .append("&").append("locale=").append(locale)
            .append("&").append("roleName=").append(HWUtil.encodeURL(role))
            .append("&").append("serverId=").append(HWUtil.encodeURL(server))
            .append("&").append("channel=").append(aScene)
            .append("&").append("productId=").append(pid)
            .append("&").append("productnumber=").append(number)
            .append("&").append("platform=").append("android")
            .append("&").append("extra1=").append(HWUtil.encodeURL(extral1))
            .append("&").append("extra2=").append(HWUtil.encodeURL(extral2))
            .append("&").append("userId=").append(userId ?: "")

        //append
        val value = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        builder.append("&").append("gameSuffix=").append(if (value != null) value else "")

        val url = builder.toString()
        val uri = Uri.parse(url) ?: return

        // Without a stored activity no browser is opened.
        val activity = arg_activity ?: return

        // The intent first targets the Chrome package; if that is not installed,
        // ActivityNotFoundException clears the package so any browser can handle the URL. If no
        // browser exists, the second start throws out of this method.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage("com.android.chrome")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.setPackage(null)
            activity.startActivity(intent)
        }
    }

    //start activity
    private fun satrtWithThirdFlowStyle(aScene: String) {
        // Passes the same purchase values as the browser URL, under different keys, as bundle
        // extras to WlActivity. It throws if the start event never stored an activity or product.
        val shared = WSRBEU.shared()
        val user = shared.getUser()
        val userId = if (null != user) user.id else null

        val intent = Intent(arg_activity, WlActivity::class.java)
        val bundle = Bundle()
        bundle.putString("moappid", morlia_app_id)
        bundle.putString("language", morlia_locale)
        bundle.putString("gameRole", arg_aRole)
        bundle.putString("gameServer", arg_aServer)
        bundle.putString("channel", aScene)
        bundle.putString("productid", arg_product!!.identifier)
        bundle.putString("number", arg_product_number)
        bundle.putString("arg.extra.1", arg_aExtra1)
        bundle.putString("arg.extra.2", arg_aExtra2)
        bundle.putString("userId", userId)
        intent.putExtras(bundle)
        arg_activity!!.startActivity(intent)
    }

    //=========================GOOGLE PLAY FLOW B==============================
    override fun select_b() {
        //check extral plugin has been installed
        val shared = WSRBEU.shared()
        val extra_plugin_package_name = shared.getValue("mosdk_gp_extral_pt_plugin_package_name")
        this.extra_plugin_package_name = extra_plugin_package_name

        val applicationContext = arg_activity!!.applicationContext
        val installed = isExtalPluginAvilible(applicationContext, extra_plugin_package_name)
        if (true == installed) {
            //按B流程start
            startFlowB()
        } else {
            // listen for the extral plugin being installed
            if (null == pluginInstallListener) {
                // A receiver is only built when a package name is configured, and only one is
                // registered at a time.
                var listener: PluginInstallListener? = null
                if (null != extra_plugin_package_name) {
                    listener = PluginInstallListener(this, extra_plugin_package_name)
                }
                // Package add and remove broadcasts carry package: URIs, so the filter needs the
                // "package" data scheme or none of them would match.
                val intentFilter = IntentFilter()
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
                intentFilter.addDataScheme("package")
                this.pluginInstallListener = listener
                arg_activity!!.registerReceiver(listener, intentFilter)
            }

            //先下载特殊插件
            val installPluginTip =
                shared.getValue("mosdk_gp_extral_install_plugin_tip")
            // Shows the configured install tip, then opens the store page for the missing app.
            Toast.makeText(arg_activity, installPluginTip, Toast.LENGTH_SHORT).show()

            openGooglePlay(extra_plugin_package_name)
        }
    }

    /**
     * The other app is launched only later, from slotHandled, once the server has returned an
     * order id.
     */
    private fun startFlowB() {
        createFlowB_Order()
    }

    /**
     * Launches <package>.PttActivity in the other app with the public key, the server order id,
     * the product's SKU suffix and the request code. Its result comes back via
     * pluginActivityResult. It needs the package name stored by select_b.
     */
    private fun openExtralPlugin(aOrder: String?) {
        val shared = WSRBEU.shared()
        val product_sku_suffix = extralPluginProductSkuSuffix
        shared.getValue("mosdk_gp_extral_pt_scheme")
        val base64EncodedPublicKey = shared.getValue("mosdk_gp_extral_pt_base64EncodedPublicKey")

        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("mosdk_gp_extral_pt_base64EncodedPublicKey", base64EncodedPublicKey)
        bundle.putString("mosdk_gp_extral_pt_customOrderId", aOrder)
        bundle.putBoolean("mosdk_gp_extral_pt_enableDebugLogging", true)
        bundle.putString("mosdk_gp_extral_pt_SkuSuffix", product_sku_suffix)
        bundle.putInt("mosdk_gp_extral_pt_avtivity_returnCode", pttAvtivityReturnCode)
        intent.putExtras(bundle)
        intent.setClassName(extra_plugin_package_name!!, "$extra_plugin_package_name.PttActivity")
        arg_activity!!.startActivityForResult(intent, pttAvtivityReturnCode)
    }

    /**
     * Opens the market details page for the package; a null or empty name does nothing.
     */
    private fun openGooglePlay(aExtraPluginPackageName: String?) {
        if (null == aExtraPluginPackageName) {
            return
        }
        if (aExtraPluginPackageName.isEmpty()) {
            return
        }

        val url = "market://details?id=$aExtraPluginPackageName"
        val intent = Intent()
        intent.setData(Uri.parse(url))
        arg_activity!!.startActivity(intent)
    }

    //check plugin is or not installed
    private fun isExtalPluginAvilible(
        aContext: Context,
        aExtraPluginPackageName: String?
    ): Boolean {
        // Scans all installed packages for a case-insensitive name match; a null name matches
        // none.
        val packageInfos = aContext.packageManager.getInstalledPackages(0)
        for (i in packageInfos.indices) {
            if (packageInfos[i].packageName.equals(aExtraPluginPackageName, true)) {
                return true
            }
        }
        return false
    }

    //extral plugin is installed
    override fun pluginAppInstalled(packagename: String?) {
        if (null != pluginInstallListener) {
            arg_activity!!.unregisterReceiver(pluginInstallListener)
            pluginInstallListener = null
        }

        startFlowB()
    }

    override fun pluginAppRemoved(packagename: String?) {
    }

    /**
     * The network call runs off the calling thread; its result code goes into "arg.return" of the
     * same map, which is posted to the create slot and handled in slotHandled.
     */
    private fun createFlowB_Order() {
        //start a thread to create order
        val thread = Thread(Runnable {
            val aRes: MutableMap<String, Any?> = java.util.HashMap()
            aRes["arg.return"] = createPluginOrder(aRes)

            val shared = WSRBEU.shared()
            shared.slotMessage(slot_id_create_order_for_extral_plugin, aRes)
        })
        thread.start()
    }

    /**
     * Return codes: 100103 for a missing map, device id or argument; 200100 when no user is signed
     * in; 100100 for an empty or null reply; 500200 when the server's ret is non-zero, with "code"
     * and "message" put in aRes; 100101 when the reply is not JSON or lacks a field; 0 on success,
     * with "orderid" put in aRes.
     */
    private fun createPluginOrder(aRes: MutableMap<String, Any?>?): Int {
        if (null == aRes) {
            return 100103
        }

        // Needs the stored activity to read a device id; a null id ends with 100103.
        val device = HWUtil.getDeviceID(arg_activity!!) ?: return 100103

        val appId = morlia_app_id
        // A signed-in user is required; without one the order fails with 200100.
        val user = WSRBEU.shared().getUser() ?: return 200100
        val userId = user.id
        val pid = arg_product!!.identifier
        val locale = morlia_locale
        val serverId = arg_aServer
        val roleName = arg_aRole
        val extral1 = arg_aExtra1
        val extral2 = arg_aExtra2

        // Form body for the order request: the channel is fixed as gpextra, cburl is sent empty,
        // and only the role and extras are URL-encoded.
        val builder = StringBuilder()
        builder.append("device=").append(device)

        val lai = "channel=gpextra"
        builder.append("&")
            .append("appId=").append(appId)
            .append("&")
            .append("userId=").append(userId)
            .append("&")
            .append(lai)
            .append("&")
            .append("productName=").append(pid)
            .append("&")
            .append("locale=").append(locale)
            .append("&")
            .append("serverId=").append(serverId)
            .append("&")
            .append("roleName=").append(HWUtil.encodeURL(roleName))
            .append("&")
            .append("extra1=").append(HWUtil.encodeURL(extral1))
            .append("&")
            .append("extra2=").append(HWUtil.encodeURL(extral2))
            .append("&")
            .append("cburl=")
        //append
        val value = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        builder.append("&").append("gameSuffix=").append(value ?: "")

        val url = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        val path = "/platform/a/d"
        val params = builder.toString()

        // POSTs to the shared request host and port at /platform/a/d.
        val http_request = HWUtil.http_request("POST", true, url, port, path, "", params)
        if (null == http_request || http_request.isEmpty()) {
            return 100100
        }
        try {
            // ret, error, orderId and isTest must all be present, even when ret is non-zero; a
            // missing one throws JSONException and gives 100101.
            val json = JSONObject(http_request)
            val ret = json.getInt("ret")
            val message = json.getString("error")
            val orderid = json.getString("orderId")
            val sandbox = json.getInt("isTest")
            if (ret != 0) {
                aRes["code"] = ret
                aRes["message"] = message
                return 500200
            } else {
                aRes["orderid"] = orderid
                // isSandbox is only put in the map when isTest is 1.
                if (1 == sandbox) {
                    aRes["isSandbox"] = sandbox
                }
            }
        } catch (e: JSONException) {
            return 100101
        }
        return 0
    }

    /**
     * Runs completeOrder on a new thread, then stores its code and posts the same map to the
     * complete slot for onCompleteOrder.
     */
    fun completeExtralPluginOrder(aRes: MutableMap<String, Any?>) {
        val thread = Thread(Runnable {
            val r = completeOrder(aRes)
            aRes["arg.return"] = r

            val shared = WSRBEU.shared()
            shared.slotMessage(slot_id_complete_order_for_extral_plugin, aRes)
        })
        thread.start()
    }

    /**
     * Return codes match createPluginOrder: 100103 for bad arguments, 100100 for an empty reply,
     * 500200 for non-zero ret, 100101 for bad JSON, and 0 on success.
     */
    fun completeOrder(aRes: MutableMap<String, Any?>?): Int {
        if (null == aRes) {
            return 100103
        }

        // Both arg.channel and arg.order must be strings, though only the order value is sent; the
        // channel parameter is fixed to gpextra.
        var obj = aRes["arg.channel"]
        if (null == obj || obj !is String) {
            return 100103
        }
        obj = aRes["arg.order"]
        if (null == obj || obj !is String) {
            return 100103
        }
        val s_order = obj

        val appid = morlia_app_id

        val builder = StringBuilder()
        builder.append("appId=").append(appid)
        builder.append("&")
            .append("channel=").append("gpextra")
            .append("&")
            .append("orderId=").append(HWUtil.encodeURL(s_order))
            .append("&")
            .append("pluginpackagename=").append(extra_plugin_package_name)
            .append("&")
            .append("gpExtra=").append("gpextra")
        // "arg.return" is not yet in the map when this runs, because completeExtralPluginOrder
        // adds it afterwards. From the billingActivityResult map this loop appends the gpOrder,
        // gpJson and gpSign values, with keys and values both URL-encoded.
        val entries = aRes.entries
        for ((key, value) in entries) {
            if ("arg.channel" == key || "arg.order" == key) {
                continue
            }

            if (null == value || value !is String) {
                continue
            }

            builder.append('&')
            builder.append(HWUtil.encodeURL(key))
            builder.append('=')
            builder.append(HWUtil.encodeURL(value))
        }
        //end append data
        //append
        val value = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        builder.append("&").append("gameSuffix=").append(value ?: "")

        //create request url
        val url = WSRBEU.shared().getmRequestHost()
        val port = WSRBEU.shared().getmRequestPort()
        // Completion is posted to /platform/a/e on the same host and port as order creation.
        val path = "/platform/a/e"
        val params = builder.toString()

        val json = HWUtil.http_request("POST", true, url, port, path, "", params)
        if (null == json || json.isEmpty()) {
            return 100100
        }

        try {
            val jsonObj = JSONObject(json)
            // ret, error and orderId are all required; on non-zero ret they are copied into the
            // map as code, message and order for onCompleteOrder.
            val ret = jsonObj.getInt("ret")
            val error = jsonObj.getString("error")
            val order = jsonObj.getString("orderId")
            if (0 != ret) {
                aRes["code"] = ret
                aRes["message"] = error
                aRes["order"] = order
                return 500200
            } else {
                return 0
            }
        } catch (e: JSONException) {
            return 100101
        }
    }

    override fun purchase(aActivity: Activity?, aOrder: LVOrder?) {
    }

    //extral plugin
    private val extralPluginProductSkuSuffix: String?
        get() {
            val identifierParts = arg_product!!.identifier.split(".").toTypedArray()
            var product_suffix: String? = null
            try {
                product_suffix = identifierParts[identifierParts.size - 1]
            } catch (e: Exception) {
                product_suffix = null
            }
            return product_suffix
        }
    private val extralPluginScheme: String
        get() {
            return "morlia" + morlia_app_id
        }

//    ---------------------------------------------------------------------------------
    //     SlotListener Delegate
    //    ---------------------------------------------------------------------------------
    override fun slotHandled(aId: String?, aArgs: Map<String, Any>?) {
        if (slot_id_create_order_for_extral_plugin == aId) {
            val r = aArgs!!["arg.return"] as Int?
            if (0 != r) {
                val code = aArgs["code"] as Int?
                HWUtil.errorMessageBSWithCode(arg_activity, code ?: r!!)
                choFailure("CO: failed - $r|${code ?: ""}")
            } else {
                val orderid = aArgs["orderid"] as String?
                try {
                    val sandbox = aArgs["isSandbox"] as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                openExtralPlugin(orderid)
            }
        } else if (slot_id_complete_order_for_extral_plugin == aId) {
            onCompleteOrder(aArgs)
        }
    }

    //complete order
    private fun onCompleteOrder(aMap: Map<String, Any>?) {
        val r = aMap!!["arg.return"]
        if (null == r || r !is Int) {
            choFailure("CHO: failed - return")
            return
        }

        val code = r
        val activity = arg_activity
        when (code) {
            0 -> {
                // arg.order here is the DPt value returned by the other app, not the server order
                // id.
                choSuccess(aMap["arg.order"] as String?)
                return
            }

            100103 -> {
                if (null != activity) {
                    HWUtil.errorMessageBS(activity, "mosdk_str_i_args_error")
                }
                choFailure("CHO: failed - args.")
                return
            }

            500200 -> {
                // completeOrder always sets "code" before returning 500200, so this value is
                // present in that case.
                val errorCode = (aMap["code"] as Int?)!!
                val message = "$errorCode|${aMap["message"] as String?}"

                if (null != activity) {
                    HWUtil.errorMessageBSWithCode(activity, errorCode)
                }
                choFailure("CHO: failed - $message")
                return
            }

            100100 -> {
                if (null != activity) {
                    HWUtil.errorMessageBS(activity, "mosdk_str_i_network_error")
                }

                choFailure("CHO: failed - network.")
                return
            }

            100101 -> {
                if (null != activity) {
                    HWUtil.errorMessageBS(activity, "mosdk_str_i_data_error")
                }
                choFailure("CHO: failed - data")
                return
            }

            else -> {
                if (null != activity) {
                    HWUtil.errorMessageBS(activity, "mosdk_str_i_unknown_error")
                }
                choFailure("CHO: failed - unknown.")
                return
            }
        }
    }

    //cho
    private fun choSuccess(aOrderId: String?) {
        val shared = WSRBEU.shared()
        val delegate = shared.tradeListener
        if (null == delegate) {
            return
        }

        //on purchase success
        val result: MutableMap<String, Any?> = java.util.HashMap()
        result["arg.product"] = arg_product
        delegate.buyProductSuccess(result)

        val event = KGEvent(this, "event.platform.billing.end")
        event.put("arg.channel", extral_plugin_channel)
        event.put("arg.order", aOrderId)
        event.put("arg.product", arg_product)
        event.put("arg.context", arg_activity)
        shared.trigger(event)
    }

    //cho
    private fun choFailure(aMessage: String?) {
        val shared = WSRBEU.shared()
        val delegate = shared.tradeListener
        if (null == delegate) {
            return
        }

        //on purchase failure
        delegate.buyProductFailure(
            ZRError(
                300105,
                aMessage
            )
        )
    }

    //judg should  jump
    private fun shouldJump(aStyle: String): Boolean {
        val shared = WSRBEU.shared()
        val values = shared.getValue("mosdk_gppackage_jump_options") ?: return false

        val splitList: Set<String> = values.split(",").toSet()

        return splitList.contains(aStyle)
    }

    /**
     * The request code is both passed to startActivityForResult and sent to the other app, and
     * billingActivityResult checks for it. The slot ids identify the two background results in
     * slotHandled.
     */
    companion object {
        private const val pttAvtivityReturnCode = 38484
        private const val extral_plugin_channel = "gpextra"
        private const val slot_id_create_order_for_extral_plugin =
            "slot_id_create_order_for_extral_plugin"
        private const val slot_id_complete_order_for_extral_plugin =
            "slot_id_complete_order_for_extral_plugin"
    }
}
