/*
 * onCreate builds the dialog from its layout: a close button that dismisses it, a
 * JavaScript-enabled WebView whose margins depend on screen orientation, and a page address read
 * from WSRBEU config. onStop runs as the dialog goes away and re-enables the float window that
 * Plugin disables when it opens this dialog.
 */
package com.brinorel.mdeivy.wsrbe.floatwindow

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout

import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

/**
 * Dialog with a web page; closing it (button, back key or a touch outside) turns the float window
 * back on.
 */
class SVActivity(private val activity: Activity): Dialog(activity, R.style.mosdk_style_update_tipDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mosdk_sv_activity_layout)
        val closeButton = findViewById<Button>(R.id.id_mosdk_fw_sv_close_button)!!
        closeButton.setBackground(DLImageTool.drawableNamed(activity, "mosdk_fw_close_sv_bg"))
        closeButton.setOnClickListener {
            this.dismiss()
        }

        // Margins are in pixels, rounded up from dp. Landscape gets only a 25dp bottom margin,
        // portrait gets 25dp sides and 150dp top and bottom, and any other orientation gets none;
        // at density 1.5 that gives 38 and 225 px.
        var left = 0.0
        var top = 0.0
        var right = 0.0
        var bottom = 0.0
        val density = activity.resources.displayMetrics.density
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottom = Math.ceil(25.0 * density)
        } else if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            left = Math.ceil(25.0 * density)
            top = Math.ceil(150.0 * density)
            right = Math.ceil(25.0 * density)
            bottom = Math.ceil(150.0 * density)
        }

        val webView = findViewById<WebView>(R.id.id_mosdk_fw_sv_lview)!!
        webView.settings.setJavaScriptEnabled(true)
        // Copies the inflated width and height so that only the margins change.
        val layoutParams = RelativeLayout.LayoutParams(webView.getLayoutParams())
        layoutParams.setMargins(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        webView.setLayoutParams(layoutParams)
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(WebViewClient())
        val url = WSRBEU.shared().getValue("mosdk_fw_sv_wv_url");
        // When the config has no value, a fixed fallback page is loaded.
        webView.loadUrl(if (url != null) url else "https://www.baidu.com")
    }

    override fun onStop() {
        super.onStop()
        WSRBEU.shared().enableFloatWondowToShow(activity)
    }
}
