/*
 * Shows a full-screen page that posts purchase details from the launching intent to a payment
 * endpoint and renders the response in a WebView. onCreate reads the extras, builds the endpoint
 * URL from a configured host with a fallback, assembles a form-style body, wires the close button
 * to finish the activity, and only then loads the page with a POST.
 */
package com.brinorel.mdeivy.wsrbe.wyzf

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class WlActivity : Activity(), YQConstants {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or Android throws, so this
        // order cannot be swapped.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.setContentView(R.layout.mosdk_wyzf_activity_web_view)

        // The activity must be started with extras; without them this throws before any view is
        // set up.
        val extras = this.intent.extras!!
        // extras参数
        val moappid = extras.getString("moappid")
        val language = extras.getString("language")
        val gameRole = extras.getString("gameRole")
        val gameServer = extras.getString("gameServer")
        val channel = extras.getString("channel")
        val productId = extras.getString("productid")
        var number = extras.getString("number")
        // A missing or empty number becomes "", so the body carries "productnumber=" rather than
        // the text "null" that StringBuffer appends for a null String.
        if (number == null || number.isEmpty()) {
            number = ""
        }
        val userId = extras.getString("userId")
        val extra1Value = extras.getString("arg.extra.1")
        val extra1 = if (extra1Value == null || extra1Value.isEmpty()) {
            ""
        } else {
            extra1Value
        }
        val extra2Value = extras.getString("arg.extra.2")
        val extra2 = if (extra2Value == null || extra2Value.isEmpty()) {
            ""
        } else {
            extra2Value
        }

        // 定义url及参数
        val host = WSRBEU.shared().getValue("mosdk_activity_call_back_host")
        val url = StringBuffer("https://").append(if (host == null || host.isEmpty()) {
            "pay.example"
        } else {
            host
        }).append("/platform/a/c")
                .toString()

        // 请求参数拼接
        val queryBuilder = StringBuffer("appId=").append(moappid)
                .append("&locale=").append(language)
                .append("&roleName=").append(HWUtil.encodeURL(gameRole))
                .append("&serverId=").append(HWUtil.encodeURL(gameServer))
                .append("&channel=").append(channel)
                .append("&productId=").append(productId)
                .append("&productnumber=").append(number)
                .append("&platform=android")
                .append("&extra1=").append(HWUtil.encodeURL(extra1))
                .append("&extra2=").append(HWUtil.encodeURL(extra2))
                .append("&userId=").append(userId?:"")

        var gameSuffix = WSRBEU.shared().getValue("mosdk_morlia_app_suffix")
        // A missing suffix is replaced with "" so that gameSuffix, the last field in the body,
        // never reads "null".
        if (gameSuffix == null) {
            gameSuffix = ""
        }

        queryBuilder.append("&gameSuffix=").append(gameSuffix)

        val query = queryBuilder.toString()

        // 关闭按钮
        val btnClose = this.findViewById<Button>(R.id.mosdk_pt_id_btn_close)
        btnClose.background = DLImageTool.drawableNamed(this.applicationContext, "mosdk_wyzf_colse_activity_btn_image")
        // Closing only finishes this activity.
        btnClose.setOnClickListener { view -> this@WlActivity.finish() }

        // WebView
        val webView = this.findViewById<WebView>(R.id.mosdk_pt_id_wlview)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // 避免打开系统浏览器
        webView.webViewClient = WebViewClient()
        // The body is the query text as UTF-8 bytes, so it goes out as a POST body and not as URL
        // parameters.
        webView.postUrl(url, query.toByteArray(Charsets.UTF_8))
    }
}
