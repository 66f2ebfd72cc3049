/*
 * Hosts a web page in a form with back and close buttons and a title, forwarding the page's
 * navigation and messages to a Listener. Init binds the views and loads arg.url only when
 * arg.listener is a Listener and arg.url is a String, calling onCreate before the first load. The
 * form is registered as the page's JavaScript object, so the page can load URLs, run scripts, go
 * back, show toasts, toggle the buttons, set the title and send back, close and message events.
 * The hardware back key and the back button both go to Listener.onBack, not to the WebView's
 * history.
 */
package com.brinorel.mdeivy.wsrbe.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool

class MOWlForm(
        aActivity: QWActivity?,
        aArgs: HashMap<String, Any?>
) : QYForm(aActivity!!), YQConstants {
    interface Listener {
        fun onCreate(aForm: MOWlForm)
        fun onBack(aForm: MOWlForm)
        fun onClose(aForm: MOWlForm)
        fun onMessage(aForm: MOWlForm, aMessage: String?)
        fun onDestroy(aForm: MOWlForm)
    }

    private var mListener: Listener? = null
    private var mBack: ImageButton? = null
    private var mClose: ImageButton? = null
    private var mTV: TextView? = null
    private var mWebView: WebView? = null

    init {
        this.setContentView(R.layout.mosdk_platform_wl)

        val context: Context = this.context
        val listener: Any? = aArgs["arg.listener"]
        // If either argument is missing or of another type, no views are bound and the view fields
        // stay null.
        if (listener is Listener) {
            mListener = listener

            val url = aArgs["arg.url"]
            if (url is String) {
                mBack = findViewById<ImageButton>(R.id.mosdk_id_back).apply {
                    this.setImageDrawable(
                        DLImageTool.drawableNamed(
                            context,
                            "game_sdk_arrow_back"
                        )
                    )
                    this.setOnClickListener { onBack() }
                }

                mClose = findViewById<ImageButton>(R.id.mosdk_id_close).apply {
                    this.setImageDrawable(
                        DLImageTool.drawableNamed(
                            context,
                            "mosdk_platform_close"
                        )
                    )
                    this.setOnClickListener { onClose() }
                }

                val tv: TextView = findViewById(R.id.mosdk_tb_title)
                mTV = tv

                mWebView = findViewById<WebView>(R.id.mosdk_wv_wl).apply {
                    this.webChromeClient = object : WebChromeClient() {
                        // Page titles replace the title text as they arrive; setTitle can
                        // overwrite them afterwards.
                        override fun onReceivedTitle(aView: WebView, aTitle: String) {
                            super.onReceivedTitle(aView, aTitle)
                            tv.text = aTitle
                        }
                    }
                    this.webViewClient = object : WebViewClient() {
                        // Every link the page follows loads in this same WebView instead of being
                        // handed to another app.
                        override fun shouldOverrideUrlLoading(aView: WebView, aURL: String): Boolean {
                            aView.loadUrl(aURL)
                            return true
                        }
                    }

                    val settings = this.settings
                    settings.javaScriptEnabled = true
                    // The page calls the @JavascriptInterface methods below as window.mosdk.
                    this.addJavascriptInterface(this@MOWlForm, "mosdk")
                }

                // onCreate runs before the first load, so the listener can prepare the form while
                // the page is still empty; an empty url skips loading.
                mListener?.onCreate(this)

                if (url.isNotEmpty()) load(url)
            }
        }
    }

    override fun onKeyDown(aKeyCode: Int, aEvent: KeyEvent): Boolean {
        // Back is consumed and routed to the listener, so page history is walked only when the
        // page or listener calls goBack.
        if (KeyEvent.KEYCODE_BACK == aKeyCode) {
            onBack()
            return true
        }
        return super.onKeyDown(aKeyCode, aEvent)
    }

    override fun onBackPressed() {
        onBack()
    }

    @android.webkit.JavascriptInterface
    fun load(aURL: String?) {
        // Null or empty URLs are ignored, as is any call made before the WebView is bound.
        if (aURL == null || aURL.isEmpty()) return

        val webview: WebView = this.mWebView ?: return
        webview.loadUrl(aURL)
    }

    @android.webkit.JavascriptInterface
    fun javascript(aStmt: String?) {
        val webview: WebView? = this.mWebView
        // The statement runs as a javascript: URL in the current page; with no WebView bound
        // nothing happens.
        webview?.loadUrl("javascript:" + aStmt)
    }

    @android.webkit.JavascriptInterface
    fun canGoBack(): Boolean? {
        return this.mWebView?.canGoBack()
    }

    @android.webkit.JavascriptInterface
    fun goBack(): Boolean {
        // Steps back one page when there is history; false means nothing happened, including when
        // no WebView is bound.
        return this.mWebView?.run {
            if (canGoBack()) {
                goBack()
                true
            } else {
                false
            }
        } ?: false
    }

    @android.webkit.JavascriptInterface
    fun showToast(aText: String?) {
        Toast.makeText(this.activity, aText, Toast.LENGTH_LONG).show()
    }

    @android.webkit.JavascriptInterface
    fun onBack() {
        mListener?.onBack(this)
    }

    @android.webkit.JavascriptInterface
    fun onClose() {
        mListener?.onClose(this)
    }

    @android.webkit.JavascriptInterface
    fun onMessage(aMessage: String?) {
        mListener?.onMessage(this, aMessage)
    }

    @android.webkit.JavascriptInterface
    fun showBackButton(aFlag: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        mBack!!.visibility = if (aFlag) View.VISIBLE else View.INVISIBLE
    }

    @android.webkit.JavascriptInterface
    fun showCloseButton(aFlag: Boolean) {
        mClose!!.visibility = if (aFlag) View.VISIBLE else View.INVISIBLE
    }

    @android.webkit.JavascriptInterface
    fun setTitle(aTitle: String?) {
        // A null title from the page clears the text.
        mTV!!.text = aTitle ?: ""
    }

}
