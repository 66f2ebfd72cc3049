/*
 * Hosts a WebView that loads args["arg.url"], shows each page title in the header and loads
 * followed links in the same view. It registers itself with page script as window.mosdk, so the
 * page can load URLs, run script, walk history, show toasts, toggle the header buttons and set the
 * title. Setup runs only when arg.url is a String and arg.closable is a Boolean. The back key and
 * back press use web history before the form.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.YQConstants
import com.brinorel.mdeivy.wsrbe.resourceloader.DLImageTool
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm

class WlForm(aActivity: QWActivity, args: HashMap<String,Any>) : QYForm(aActivity), YQConstants {

    private lateinit var mWebView: WebView
	private lateinit var mBack: ImageButton
	private lateinit var mClose: ImageButton
	private lateinit var mTV: TextView
	/**
	 * This flag gates onClose for both the button and script. showCloseButton changes only
	 * visibility, not this flag.
	 */
	private var mCanClose: Boolean = false

	init {
		setContentView(R.layout.mosdk_form_wl);
	    // The safe cast turns a non-String value into null, which skips all setup.
	    val url : String? = args["arg.url"] as? String;
	    if (url != null) {
	        val closableArg = args["arg.closable"] as? Boolean;
	        if (closableArg != null) {
                mCanClose = closableArg;

	            val closable = this.mCanClose;

                // This is read once, so the arrow's starting visibility does not track later
                // canBack() results.
                val backDisabled = !aActivity.canBack();

                mBack = findViewById(R.id.mosdk_id_back);
                mBack.setImageDrawable(DLImageTool.drawableNamed(context, "game_sdk_arrow_back"));
                mBack.visibility = (if (backDisabled) View.INVISIBLE else View.VISIBLE)
                mBack.setOnClickListener {
                    this.onBack()
                }

                mClose = findViewById<View>(R.id.mosdk_id_close) as ImageButton;
                mClose.setImageDrawable(DLImageTool.drawableNamed(context, "mosdk_platform_close"));
                mClose.visibility = if (closable) View.VISIBLE else View.INVISIBLE
                mClose.setOnClickListener {
                    this.onClose()
                }

                val textView = findViewById<TextView>(R.id.mosdk_tv_title);
                mTV = textView;
	            val webView = findViewById<WebView>(R.id.wvWeb);
	            mWebView = webView;
                webView.apply { webChromeClient = object : WebChromeClient() {
                    override fun onReceivedTitle(aView: WebView, aTitle: String) {
                        super.onReceivedTitle(aView, aTitle)
                        // The page title and setTitle write to the same view, so the last write
                        // wins.
                        textView.text = aTitle
                    }
                }

                    webViewClient = object : WebViewClient(){
                        // Returning true after loadUrl keeps every followed link inside this
                        // WebView.
                        override fun shouldOverrideUrlLoading(aView: WebView, aURL: String): Boolean {
                            aView.loadUrl(aURL);
                            return true
                        }
                    }
                }

                // Script must be enabled for the page to reach the interface registered next.
                webView.settings.apply{ javaScriptEnabled = true }
                // The page calls the @JavascriptInterface methods below as window.mosdk.
                webView.addJavascriptInterface(this, "mosdk")

	            // The first load goes through load(), so an empty URL loads nothing.
	            load(url)
	        }
	    }
	}

	override fun onKeyDown(aKeyCode: Int, aEvent: KeyEvent): Boolean {
		// Web history is consumed first, and the back key reaches the form only when the page
		// cannot go back.
		if (KeyEvent.KEYCODE_BACK == aKeyCode && this.goBack()) {
			return true
		}
		return super.onKeyDown(aKeyCode, aEvent)
    }

	/**
	 * This only steps back in web history; with no history it does nothing and the form stays
	 * open.
	 */
	override fun onBackPressed() {
		this.goBack()
	}

	/**
	 * Callable from page script as window.mosdk.load. It is also used directly for the first load.
	 */
	@JavascriptInterface
	fun load(aURL: String?) {
		if (null == aURL || aURL.isEmpty()) {
			return
		}
		mWebView.loadUrl(aURL)
	}

	@JavascriptInterface
	fun javascript(aStmt: String?) {
		// The statement runs in the current page; a null statement becomes the text
		// "javascript:null".
		mWebView.loadUrl("javascript:" + aStmt)
	}

	@JavascriptInterface
	fun canGoBack(): Boolean {
		return mWebView.canGoBack()
	}

	@JavascriptInterface
	fun goBack(): Boolean {
		// The Boolean reports whether a step was taken; onKeyDown relies on it.
		if (mWebView.canGoBack()) {
			mWebView.goBack()
			return true
		}
		return false
	}

	@JavascriptInterface
	fun showToast(aText: String?) {
		Toast.makeText(activity, aText, Toast.LENGTH_LONG).show()
	}

	@JavascriptInterface
	fun onBack() {
		if (!activity.canBack()) {
			return
		}

		activity.back()
    }

	@JavascriptInterface
	fun onClose() {
		// A close from script is ignored unless arg.closable was true, even if the button was made
		// visible.
		if (!mCanClose) {
			return
		}
		activity.dismiss()
    }

	@JavascriptInterface
	fun showBackButton(aFlag: Boolean){
		// INVISIBLE keeps the button's layout space, unlike GONE.
		mBack.visibility = (if (aFlag) View.VISIBLE else View.INVISIBLE);
    }

	@JavascriptInterface
	fun showCloseButton(aFlag: Boolean){
		mClose.visibility = (if (aFlag) View.VISIBLE else View.INVISIBLE)
    }
	@JavascriptInterface
	fun setTitle(aTitle: String?){
		// A null title clears the header.
		mTV.text = (aTitle ?: "")
	}
}
