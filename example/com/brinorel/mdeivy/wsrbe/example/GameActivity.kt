/*
 * Wires the game to the SDK singleton and records what it reports. onCreate registers this
 * activity as each delegate before super.onCreate, then builds a column of buttons whose closures
 * call into the SDK. The store callback fills products, which buy later indexes. The lifecycle
 * overrides pass each event on to the SDK, and each callback line goes through hear into heard,
 * which GameDevice polls.
 */
package com.brinorel.mdeivy.wsrbe.example

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity
import com.brinorel.mdeivy.wsrbe.BKProduct
import com.brinorel.mdeivy.wsrbe.LTUser
import com.brinorel.mdeivy.wsrbe.NHWAccountBindDelegate
import com.brinorel.mdeivy.wsrbe.QDShareType
import com.brinorel.mdeivy.wsrbe.QKInitCallBack
import com.brinorel.mdeivy.wsrbe.QYLoginCallBack
import com.brinorel.mdeivy.wsrbe.QZTradeDelegate
import com.brinorel.mdeivy.wsrbe.TBLogoutCallBack
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ZRError

/**
 * The example game's launcher activity: it hands the SDK its delegates and its activity events,
 * and calls the SDK from a few buttons. Every callback it hears is printed and kept in [heard].
 */
class GameActivity : FragmentActivity(), QKInitCallBack, QYLoginCallBack, TBLogoutCallBack,
    QZTradeDelegate, NHWAccountBindDelegate {

    /**
     * Callback texts in arrival order; GameDevice.idleUntil waits on it, for example for an entry
     * starting with "init".
     */
    val heard = mutableListOf<String>()
    /**
     * Empty until requestProductsSuccess replaces it; entries may themselves be null.
     */
    var products: Array<BKProduct?> = arrayOf()

    private fun hear(what: String) {
        println("game heard: $what")
        heard.add(what)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val sdk = WSRBEU.shared()
        // The delegates go in before super.onCreate, so they are already set when the sync named
        // below begins.
        sdk.setInitDelegate(this)
        sdk.setLoginDelegate(this)
        sdk.setLogoutDelegate(this)
        sdk.setTradeDelegate(this)
        sdk.setBindDelegate(this)
        // The SDK starts its sync when this, the launcher activity, is created.
        super.onCreate(savedInstanceState)

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.VERTICAL
        // Buttons appear in this list's order, top to bottom. GameDevice.tap finds a button by its
        // title, so renaming one such as "Log in" breaks ExampleRun.
        val actions = listOf<Pair<String, () -> Unit>>(
            "Log in" to { sdk.login(this) },
            "Automatic login" to { sdk.automaticLogin(this) },
            "Log out" to { sdk.logout(this) },
            "User centre" to { sdk.presentUserCenter(this) },
            "Announcements" to { sdk.presentAnnouncement(this) },
            "Store" to { sdk.getProductsFromStore(this) },
            "Buy" to { buy(0) },
            "Float window" to { sdk.presentFloatWindow(this, TQGameUser("role1", "server1", sdk.getLocale())) },
            "Help" to { sdk.showAIHelpCenter(this) },
            "Share" to { sdk.share(this, QDShareType.Facebook, Bundle()) }
        )
        for ((title, action) in actions) {
            val button = Button(this)
            button.text = title
            button.setOnClickListener { action() }
            buttons.addView(button)
        }
        // Ten buttons can exceed a short screen, so the column scrolls.
        val scroll = ScrollView(this)
        scroll.addView(buttons)
        setContentView(scroll)
    }

    /** Buys the product at [index] of the list the store gave, as the game's first role. */
    fun buy(index: Int) {
        val sdk = WSRBEU.shared()
        // Role "role1" on "server1" matches the float window's TQGameUser. With no store reply
        // yet, getOrNull(0) on the empty array hands null to purchaseProduct instead of throwing.
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        sdk.purchaseProduct(this, products.getOrNull(index), mapOf("extra1" to "chest"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The SDK sees the result first; only when it returns false does the superclass handle it.
        if (!WSRBEU.shared().onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        WSRBEU.shared().onNewIntent(this, intent)
    }

    override fun onResume() {
        super.onResume()
        WSRBEU.shared().active(this)
    }

    override fun onPause() {
        // The SDK hears pause and destroy before the superclass, but resume and new intents after
        // it.
        WSRBEU.shared().inactive(this)
        super.onPause()
    }

    override fun onDestroy() {
        WSRBEU.shared().onDestroy(this)
        super.onDestroy()
    }

    /**
     * Each callback logs one line, such as "loginSuccess name[ID]".
     */
    override fun initSuccess(platform: WSRBEU?) = hear("initSuccess")
    override fun initFailure(error: ZRError?) = hear("initFailure $error")
    override fun loginSuccess(aUser: LTUser) = hear("loginSuccess ${aUser.name}[${aUser.ID}]")
    override fun loginCancelled() = hear("loginCancelled")
    override fun loginFailure(aError: ZRError?) = hear("loginFailure $aError")
    override fun logoutSuccess(aUser: String) = hear("logoutSuccess $aUser")
    override fun logoutFailure(aError: ZRError?) = hear("logoutFailure $aError")
    override fun bindSuccess(aUser: LTUser) = hear("bindSuccess ${aUser.name}")
    override fun bindFailure(aError: ZRError) = hear("bindFailure $aError")

    override fun requestProductsSuccess(aProducts: Array<BKProduct?>) {
        products = aProducts
        // With two products the line reads "requestProductsSuccess id1 p1, id2 p2"; a null entry
        // prints "null null".
        hear("requestProductsSuccess " + aProducts.joinToString { it?.identifier + " " + it?.pri })
    }

    override fun requestProductsFailure(aError: ZRError) = hear("requestProductsFailure $aError")
    /**
     * The order number is read from the "arg.order" key; when that key is absent the line ends in
     * "null".
     */
    override fun buyProductSuccess(aArgs: MutableMap<String, Any?>) = hear("buyProductSuccess ${aArgs["arg.order"]}")
    override fun buyProductFailure(aError: ZRError) = hear("buyProductFailure $aError")
    override fun consumeSuccess(aArgs: Map<String, Any?>) = hear("consumeSuccess ${aArgs["arg.order"]}")
    override fun consumeFailure(aError: ZRError) = hear("consumeFailure $aError")
}
