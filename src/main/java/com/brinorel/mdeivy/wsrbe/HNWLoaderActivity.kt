package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page of the "urlforload" extra in a WebView that fills the activity. Without a url the
 * activity closes at once. Back goes back in the page history first.
 */
class HNWLoaderActivity : Activity() {
    private var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("urlforload")
        if (url == null || url.isEmpty()) {
            finish()
            return
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return openOutside(request.url)
            }
        }
        setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mWebView = webView
        webView.loadUrl(url)
    }

    /**
     * Web links stay in the page; other schemes (a store, a mail link) go to the app that handles
     * them.
     */
    private fun openOutside(uri: Uri?): Boolean {
        val scheme = uri?.scheme ?: return false
        if ("http" == scheme || "https" == scheme) {
            return false
        }
        HWUtil.openURL(this, uri.toString())
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val webView = mWebView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        mWebView?.destroy()
        mWebView = null
        super.onDestroy()
    }
}
