/*
 * Loads three resources when the plugin starts and reports each outcome through the shared WSRBEU
 * event dispatcher. pluginInit stores the context, registers this object as a listener, then
 * starts one background thread each for images, JSON files and a product JSON asset. Each thread
 * triggers a success or failed event. eventTriggered turns those events into the loaded flags and
 * keeps the product text carried by the success event. It then hands that text back when an
 * "event.platform.p.infor" event asks for it.
 */
package com.brinorel.mdeivy.wsrbe.resourceloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.LMPlugin
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

//资源加载插件(图片,json,商品json)
class Plugin: LMPlugin, YQConstants, KGEventListener {

    /**
     * Product JSON text copied from the product success event. It stays null until that event
     * arrives, and it is what an "event.platform.p.infor" event receives.
     */
    private var mProduxtsInfor: String? = null
    /**
     * The status events in eventTriggered set these flags true or false. Each loader returns early
     * without starting a thread when its flag is already true.
     */
    private var mIsJsonLoaded: Boolean = false
    private var mIsImageLoaded: Boolean = false
    private var mIsProductJsonLoaded: Boolean = false

    override fun pluginId(): String {
        return "com.brinorel.mdeivy.wsrbe.resourceloader.Plugin"
    }

    override fun pluginInit(aContext: Context?): Boolean {
        if (null == aContext) {
            return false
        }

        // The context is stored before the loaders start because the image and JSON threads read
        // this field. The listener is registered before any thread starts, so it is in place when
        // their status events are triggered.
        mContext = aContext
        WSRBEU.shared().addListener(this)

        this.loadImageData()
        this.loadJsonData()
        this.loadProductsJsonData(this.mContext)

        return true
    }

    override fun pluginDestory() {
        WSRBEU.shared().removeListener(this)
    }

    override fun pluginInVersion(): String? {
        return "Resource loader"
    }

    override fun pluginVersion(): String? {
        return "1.0"
    }

    override fun pluginName(): String? {
        return "resourceloader"
    }

    override fun pluginActived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginInactived(aContext: Context?): Boolean {
        return false
    }

    override fun pluginOnDestroy(aContext: Context?) {
    }

    override fun pluginActivityResult(aActivity: Activity?, aRequestCode: Int, aResultCode: Int, aData: Intent?): Boolean {
        return false
    }

    override fun pluginNewIntent(aActivity: Activity?, aIntent: Intent?): Boolean {
        return false
    }

    //KGEventListener接口方法----BEGIN
    override fun eventTriggered(aEvent: KGEvent?): Boolean {
        // The event must be non-null, and its name selects which flag or value is updated.
        val tName = aEvent!!.name

        if (tName.isNullOrEmpty() == false) {
            when (tName) {
                "mosdk.image.loading.status.success" -> {
                    this.mIsImageLoaded = true
                }
                "mosdk.image.loading.status.failed" -> {
                    this.mIsImageLoaded = false
                }
                "mosdk.json.loading.status.success" -> {
                    this.mIsJsonLoaded = true
                }
                "mosdk.json.loading.status.failed" -> {
                    this.mIsJsonLoaded = false
                }
                "event.platform.p.infor" -> {
                    // Writes the stored product text into the requesting event. The value is null
                    // if no product success event has arrived yet.
                    aEvent.put("arg.products.infor", this.mProduxtsInfor)
                }
                "mosdk.product.json.loading.status.success" -> {
                    this.mIsProductJsonLoaded = true

                    val tProInfor = aEvent.get("arg.products.infor")
                    if (null != tProInfor) {
                        this.mProduxtsInfor = tProInfor as String
                    }
                }
                "mosdk.product.json.loading.status.failed" -> {
                    this.mIsProductJsonLoaded = false
                }
            }
        }

        // Returns false for every event, whether or not a name matched.
        return false
    }
    //KGEventListener接口方法----END

    private fun loadImageData() {
        if (this.mIsImageLoaded) {
            return
        }

        // The outcome is reported only through the triggered event, which is named success unless
        // the tool reports that loading failed.
        object: Thread() {
            override fun run() {
                DLImageTool.shared().dealWithImagedFile(mContext)

                val tEvent = KGEvent(this, "mosdk.image.loading.status.success")
                if (false == DLImageTool.shared().isImagesLoadedSuccess()) {
                    tEvent.setmName("mosdk.image.loading.status.failed")
                }

                WSRBEU.shared().trigger(tEvent)
            }
        }.start()
    }

    private fun loadJsonData() {
        if (this.mIsJsonLoaded) {
            return
        }

        object: Thread() {
            override fun run() {
                DLJsonTool.shared().dealWithJsonsFile(mContext)

                val tEvent = KGEvent(this, "mosdk.json.loading.status.success")
                if (false == DLJsonTool.shared().isJsonsLoadedSuccess()) {
                    tEvent.setmName("mosdk.json.loading.status.failed")
                }

                WSRBEU.shared().trigger(tEvent)
            }
        }.start()
    }

    private fun loadProductsJsonData(aContext: Context?) {
        if (this.mIsProductJsonLoaded) {
            return
        }

        object : Thread() {
            override fun run() {
                val proInfor = loadProductInfor(aContext)

                val tEvent = KGEvent(this, "mosdk.product.json.loading.status.success")
                // A null result turns the event into the failed variant with no payload. This
                // happens when there is no context, the read fails or the asset is empty.
                if (null != proInfor) {
                    tEvent.put("arg.products.infor", proInfor)
                } else {
                    tEvent.setmName("mosdk.product.json.loading.status.failed")
                }

                WSRBEU.shared().trigger(tEvent)
            }
        }.start()
    }

    private fun loadProductInfor(aContext: Context?): String? {
        if (null == aContext) {
            return null
        }

        val builder = StringBuilder()
        try {
            val assetManager: AssetManager = aContext.assets
            // Lines are appended without separators, so the lines "{" and "\"a\":1}" become
            // "{\"a\":1}". use closes the reader even if reading throws.
            val bf = BufferedReader(InputStreamReader(assetManager.open("haiwan_products.json")))
            bf.use {
                var line: String?
                while (bf.readLine().also { line = it } != null) {
                    builder.append(line)
                }
            }
        } catch (e: IOException) {
            // An IOException, such as a missing asset, is only printed. An empty builder then
            // makes the method return null below.
            e.printStackTrace()
        }

        val jsonStr = builder.toString()
        if (jsonStr.isEmpty()) {
            return null
        }

        return jsonStr
    }

    /**
     * Set in pluginInit. Reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

}
