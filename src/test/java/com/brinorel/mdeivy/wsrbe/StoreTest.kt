/*
 * Exercises the SDK's product list, Google Play purchases and third-party pay end to end under
 * Robolectric, against a platform server the tests control and the PlayStore billing library. The
 * helpers build state in layers. loggedIn starts the game, puts a listener first on the SDK's
 * listener vector and logs in a guest. shopping then loads the products and waits for the discount
 * event, and shoppingWithThirdPartyPay sets app variables before that. Tests drive purchases
 * through game.buy, purchaseProduct or showPtList, then check the game's heard lines, the server's
 * orders and requests, and what the store still owns. App variables and server switches must be
 * set before the helper that reads them runs, and heard must be cleared between two awaits of the
 * same prefix.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.brinorel.mdeivy.wsrbe.example.GameActivity
import com.brinorel.mdeivy.wsrbe.example.GameApplication
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.ptkj.Defaults
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.wyzf.DLSelectStyleActivity
import com.brinorel.mdeivy.wsrbe.wyzf.WlActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Vector

/** Products and purchases: Google Play through the billing stand-in, third-party pay. */
@Config(shadows = [StoreTest.WebEngine::class])
class StoreTest : GameTest() {
    /**
     * A getter rather than a stored value, so every use calls shared() again, including after
     * newProcess restarts the SDK.
     */
    private val sdk get() = WSRBEU.shared()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every SDK event in arrival order, filled only by the listener that loggedIn installs; tests
     * that skip loggedIn leave it empty, so event() returns null for them.
     */
    private val events = mutableListOf<KGEvent>()
    private val gem60 = "com.brinorel.mdeivy.wsrbe.gem60"
    /**
     * Package name of the external pay app; the SDK sends the player to its market page and starts
     * its PttActivity once it is installed.
     */
    private val payApp = "com.brinorel.mdeivy.wsrbe.ptplugin"

    /** The WebView's engine: it posts the form and shows the page that comes back. */
    @Implements(WebView::class)
    class WebEngine : ShadowWebView() {
        /**
         * Replaces WebView.postUrl: it really posts the form bytes to the platform through fetch
         * and loads the returned HTML with the URL as base. This is why lastLoadDataWithBaseURL
         * later holds the pay page.
         */
        @Implementation
        fun postUrl(url: String, postData: ByteArray) = loadDataWithBaseURL(url, fetch(url, postData), "text/html", "utf-8", null)
    }

    /**
     * Resets the store's state before each test, so payment settings and owned purchases from one
     * test cannot leak into the next.
     */
    @Before
    fun newDevice() = PlayStore.newDevice()

    /** The game started, a guest logged in; every SDK event is heard from the start on. */
    private fun loggedIn(): GameActivity {
        val game = GameDevice.start()
        // The private listener vector is reached by reflection so the test's listener can be
        // inserted at index 0. Listeners are called in vector order and a claiming listener stops
        // delivery, so being first means no event is missed.
        val listeners = WSRBEU::class.java.getDeclaredField("mEventListeners").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (listeners.get(sdk) as Vector<KGEventListener>).insertElementAt(object : KGEventListener {
            // Returning false never claims the event, so listeners after this one still receive
            // it.
            override fun eventTriggered(aEvent: KGEvent?) = false.also { events.add(aEvent!!) }
        }, 0)
        sdk.login(game)
        // The login call opened the SDK's QWActivity; its current form holds the guest button
        // looked up by resource name.
        val page = GameDevice.follow() as QWActivity
        page.form!!.findViewById<View>(HWUtil.getIdentifier(page, "mosdk_id_guest")).performClick()
        // Blocks until the game has heard a line starting with loginSuccess; a loginFailure would
        // leave this waiting until idleUntil gives up.
        game.await("loginSuccess")
        return game
    }

    /** Logged in, with the store's products (and the discounts) loaded. */
    private fun shopping(): GameActivity {
        val game = loggedIn()
        sdk.getProductsFromStore(game)
        game.await("requestProductsSuccess")
        // The discount information arrives as a separate SDK event after the product list, so it
        // is awaited on its own.
        GameDevice.idleUntil("the discounts") { event("event.platform.get.discountinfor.success") != null }
        // Cleared so that the tests' later awaits only see what their purchases produce, not the
        // login and product lines.
        game.heard.clear()
        return game
    }

    /** [shopping], with third-party pay on and offering the pay [styles]. */
    private fun shoppingWithThirdPartyPay(styles: String): GameActivity {
        // Both app variables must be on the server before shopping() starts the game, since they
        // are read during that setup.
        server.setAppVar("mosdk_gppackage_tpt_enable", "Y")
        server.setAppVar("mosdk_gppackage_ty_options", styles)
        return shopping()
    }

    private fun GameActivity.await(what: String): String {
        // Runs the device until some heard line starts with the prefix, then returns the first
        // such line. Because heard only grows, a second await of the same prefix returns the old
        // line unless heard is cleared first.
        GameDevice.idleUntil(what) { heard.any { it.startsWith(what) } }
        return heard.first { it.startsWith(what) }
    }

    /**
     * The newest event with that name, or null if none has arrived yet; used both as a wait
     * condition and to read event arguments.
     */
    private fun event(name: String) = events.lastOrNull { it.name == name }

    /**
     * Builds a product with the given id locally, for the calls that take a product object
     * directly rather than buying by index.
     */
    private fun product(id: String) = BKProduct(id, "gp", "en", id, "", "1.00", "USD", "$", 1000000, "")

    private fun uid() = sdk.getUser()!!.ID

    /** The third-party style screen the purchase opened, laid out, and a tap on its [style] cell. */
    private fun choose(style: String): DLSelectStyleActivity {
        val select = GameDevice.follow() as DLSelectStyleActivity
        // Runs the queued main-looper work so the style screen is laid out before its cells are
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        // Each pay-style cell is tagged with its style letter, e.g. "f" or "c", as listed in the
        // styles app variable.
        select.window.decorView.findViewWithTag<View>(style).performClick()
        return select
    }

    @Test
    fun theGameHearsThatGooglesStoreServiceIsSetUp() {
        val app = RuntimeEnvironment.getApplication() as GameApplication
        GameDevice.start()
        // googleServerSetup stays null until the store setup reports back, so waiting on non-null
        // then asserting true tells a failed setup apart from a slow one.
        GameDevice.idleUntil("the store's setup") { app.googleServerSetup != null }
        assertEquals(true, app.googleServerSetup)
    }

    @Test
    fun productsComeFromThePlatformWithTheStorePricesAndTheDiscounts() {
        val game = loggedIn()
        sdk.getProductsFromStore(game)

        // The platform also lists gem6480, which the store does not sell.
        assertEquals("requestProductsSuccess $gem60 \$0.99, com.brinorel.mdeivy.wsrbe.gem300 \$4.99, " +
                "com.brinorel.mdeivy.wsrbe.gem980 \$14.99", game.await("requestProducts"))
        // The discount event follows the product answer separately, so its arrival is awaited
        // before its arguments are read.
        GameDevice.idleUntil("the discounts") { event("event.platform.get.discountinfor.success") != null }
        @Suppress("UNCHECKED_CAST")
        val discounts = event("event.platform.get.discountinfor.success")!!["arg.discount.infor"] as Array<DLProductInfor>
        // For gem60 the platform gives 0.99 in mOP and 0.89 in mDP; the third-party screen later
        // shows these same two prices.
        assertEquals("$gem60 0.99 0.89", discounts[0].let { "${it.mInforId} ${it.mOP} ${it.mDP}" })

        // With the platform out of reach, the list cached in the app serves.
        val listed = game.heard.last()
        server.stop()
        // Cleared so the await below matches the new answer instead of returning the line heard
        // earlier.
        game.heard.clear()
        sdk.getProductsFromStore(game)
        assertEquals(listed, game.await("requestProducts"))
    }

    @Test
    fun googlePlayPurchaseFailsUnpaidAndIsCompletedConsumedAndEndedWhenPaid() {
        val game = shopping()
        // Index 0 buys gem60, the first product listed, as the order's productName confirms below.
        game.buy(0)
        // The store has not been told to pay yet, so the purchase ends with code 300106.
        assertEquals("buyProductFailure MOError: 300106|The purchase was not paid.", game.await("buyProduct"))

        game.heard.clear()
        // From here on the store pays, so the same buy now goes through to completion and
        // consumption.
        PlayStore.pays(true)
        game.buy(0)
        game.await("consumeSuccess")
        // The order the platform recorded for this purchase is the newest one; its orderId is what
        // the game hears in both success lines.
        val order = server.orders().last()
        val id = order["orderId"]
        assertEquals(listOf("buyProductSuccess $id", "consumeSuccess $id"), game.heard)
        // The completed order carries the product, the logged-in user, and the role name and
        // extra1 value the purchase was made with.
        assertEquals(listOf("completed", gem60, uid(), "Hero", "chest"),
            listOf(order["status"], order["productName"], order["userId"], order["roleName"], order["extra1"]))
        val receipt = JSONObject(order["gp_json"]!!)
        assertEquals(listOf(order["gp_order"], id), listOf(receipt["orderId"], receipt["obfuscatedAccountId"]))
        // Checks the stored JSON and signature against each other, which fails if either was
        // altered or cut on its way to the platform.
        assertTrue("the store's signature arrives whole", PlayStore.signs(order["gp_json"]!!, order["gp_sign"]!!))
        assertEquals(listOf("gp", id), event("event.platform.billing.end")!!.let { listOf(it["arg.channel"], it["arg.order"]) })
        // Nothing is left owned, so the paid purchase was consumed after completion.
        assertTrue(PlayStore.owned().isEmpty())
    }

    @Test
    fun unfinishedPurchasesAreCompletedAfterSubmitGameUserInforAndOnTheNextBillingSetup() {
        val game = shopping()
        PlayStore.pays(true)
        // With completion down the platform answers 1017, which the SDK reports inside a 300105
        // failure.
        server.setCompletionDown(true)
        game.buy(0)
        // A failed completion leaves the paid purchase unconsumed.
        assertEquals("buyProductFailure MOError: 300105|1017|Order completion is down", game.await("buyProduct"))
        // The paid purchase stays owned because it is only consumed after a successful completion.
        assertEquals(1, PlayStore.owned().size)

        server.setCompletionDown(false)
        game.heard.clear()
        // Submitting the role retries the unfinished purchase, which now completes and is consumed
        // with the first order's id.
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        game.await("consumeSuccess")
        val first = server.orders()[0]["orderId"]
        assertEquals(listOf("buyProductSuccess $first", "consumeSuccess $first"), game.heard)

        // A second purchase is left unfinished the same way, this time to be picked up by a
        // restart instead.
        server.setCompletionDown(true)
        game.buy(1)
        game.await("buyProductFailure")
        server.setCompletionDown(false)
        // The process and the SDK start over as at app launch; the next billing setup finds the
        // owned purchase and completes it.
        newProcess()
        sdk.ApplicationInit(app)
        val again = GameDevice.start()
        again.await("consumeSuccess")
        val second = server.orders()[1]["orderId"]
        // After the restart the game first hears initSuccess, which is removed so only the
        // purchase lines are compared.
        assertEquals(listOf("buyProductSuccess $second", "consumeSuccess $second"), again.heard - "initSuccess")
        // Both orders end completed and nothing stays owned, so each path consumed its purchase.
        assertEquals(listOf("completed", "completed"), server.orders().map { it["status"] })
        assertTrue(PlayStore.owned().isEmpty())
    }

    @Test
    fun underPolicyControlAPurchaseGoesToTheStoreEvenWithThirdPartyPay() {
        // The init answer set here puts the SDK under policy control, so although third-party pay
        // is enabled the buy goes to the store, fails unpaid and leaves its order created.
        server.setInitResult(1)
        server.setAppVar("mosdk_gppackage_tpt_enable", "Y")
        val game = shopping()
        game.buy(0)
        assertEquals("buyProductFailure MOError: 300106|The purchase was not paid.", game.await("buyProduct"))
        assertEquals("created", server.orders().last()["status"])
    }

    @Test
    fun thePurchaseRecordCheckChoosesTheStoreOrThirdPartyPayAndIsKeptPerUser() {
        // This app variable makes the SDK ask the platform about the user's purchase record before
        // choosing where a purchase goes.
        server.setAppVar("mosdk_platform_should_get_pt_record_from_server", "Y")
        val game = shopping()
        game.buy(0)
        assertEquals("buyProductFailure MOError: 300106|The purchase was not paid.", game.await("buyProduct"))
        // The user is not qualified yet, so the purchase went to the store and the per-user flag
        // to ask the server again stays set.
        assertTrue(Defaults.getShoudGetPtRecordFromServerOfficalServer(app, uid()))

        // Marking the user qualified makes the next check send the purchase to the third-party
        // style screen.
        server.setQualification(uid(), 1)
        game.buy(0)
        GameDevice.idleUntil("the third-party screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(GameDevice.follow() is DLSelectStyleActivity)
        // After a qualified answer the flag is cleared for this user, which is why the next buy
        // skips the server.
        assertFalse(Defaults.getShoudGetPtRecordFromServerOfficalServer(app, uid()))
        // From then on the user goes to third-party pay without asking the server again.
        game.buy(0)
        assertTrue(GameDevice.follow() is DLSelectStyleActivity)
        // Two checks in all: the first buy and the qualifying one; the third buy made no request.
        assertEquals(2, server.requests().count { it.path == "/platform/config/checkUserQualification" })
    }

    @Test
    fun thirdPartyPayShowsTheStylesTitleAndDiscountAndPaysOnTheWebInWlActivityOrTheBrowser() {
        // Only styles c and f are offered; f is tapped first, c later.
        val game = shoppingWithThirdPartyPay("c,f")
        game.buy(0)
        val select = choose("f")
        assertEquals("Choose how to pay", select.findViewById<TextView>(R.id.mosdk_select_pt_activity_title).text)
        // Each style shows its own picture (f, which has none of its own, the default one).
        assertEquals(listOf(R.drawable.mosdk_activity_style_c, R.drawable.mosdk_activity_style_n), listOf("c", "f")
            .map { shadowOf(select.window.decorView.findViewWithTag<View>(it).background as BitmapDrawable).createdFromResId })
        val labels = listOf(R.id.mosdk_select_pt_origin_pri_label, R.id.mosdk_select_pt_dicount_pri_label)
            .map { select.findViewById<TextView>(it).text.toString() }
        // The labels show the original 0.99 and the discounted 0.89 from the discount event.
        assertTrue(labels.toString(), labels[0].endsWith("0.99") && labels[1].endsWith("0.89"))
        // Picking a style finishes the style screen before the payment screen opens.
        assertTrue(select.isFinishing)

        // Style f pays in WlActivity, whose page the platform serves to a POST.
        val web = GameDevice.follow() as WlActivity
        // WebEngine's postUrl loaded the platform's answer, so the page reads back from the
        // shadow's last loaded data.
        val page = shadowOf(web.findViewById<WebView>(R.id.mosdk_pt_id_wlview)).lastLoadDataWithBaseURL.data
        val order = server.orders().last()
        assertTrue(page, page.contains("Order ${order["orderId"]}"))
        // The form went to /platform/a/c as a POST naming the style, product, user, role name and
        // extra1.
        assertEquals(listOf("POST", "f", gem60, uid(), "Hero", "chest"), server.requests().last { it.path == "/platform/a/c" }
            .let { listOf(it.method, it.params["channel"], it.params["productId"], it.params["userId"], it.params["roleName"], it.params["extra1"]) })

        // Style c jumps to the browser, which opens the same page.
        game.buy(0)
        choose("c")
        // Style c leaves the app: it starts an ACTION_VIEW intent whose URL the test fetches as a
        // browser would.
        val browse = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertTrue(fetch(browse.dataString!!).contains("paid through c"))
        // Both orders, one for f and one for c, stand at status web.
        assertEquals(listOf("web", "web"), server.orders().map { it["status"] })
    }

    @Test
    fun showPtListOpensThePayStylesForTheProductAndAPickPays() {
        val game = shopping()
        // Before a role is submitted, a missing activity, a missing product and a missing server
        // and role fail with 100103, 300100 and 300407 respectively.
        sdk.showPtList(null, product(gem60), null)
        sdk.showPtList(game, null, null)
        sdk.showPtList(game, product(gem60), null)
        // Each code is the text between "MOError: " and the first "|", e.g. "buyProductFailure
        // MOError: 300106|The purchase was not paid." gives 300106.
        assertEquals(listOf("100103", "300100", "300407"), game.heard.map { it.substringAfter("MOError: ").substringBefore("|") })

        sdk.submitGameUserInfor("server1", "Hero", "role1")
        // The extra map reaches the order as extra1, as checked below.
        sdk.showPtList(game, product(gem60), mapOf("extra1" to "chest"))
        // A d cell is present although this test set no style options; picking it opens the web
        // payment.
        choose("d")
        assertTrue(GameDevice.follow() is WlActivity)
        assertEquals(listOf("web", gem60, "Hero", "chest"),
            server.orders().last().let { listOf(it["status"], it["productId"], it["roleName"], it["extra1"]) })
    }

    @Test
    fun aConsumeTheStoreRefusesIsReportedToTheGame() {
        val game = shopping()
        // The store takes payment but then refuses the consume.
        PlayStore.paysAndRevokes()
        game.buy(0)
        // The refusal comes back as 300303 carrying the store's result code 8 and message.
        assertEquals("consumeFailure MOError: 300303|Result: 8|Item is not owned by the user.", game.await("consume"))
        // The purchase itself was still reported as a success before the consume failed.
        assertTrue(game.heard.toString(), game.heard[0].startsWith("buyProductSuccess"))
    }

    @Test
    fun thirdPartyPayOfferingTheOfficialStoreRunsTheGooglePlayPurchase() {
        val game = shoppingWithThirdPartyPay("nn,c,d")
        game.buy(0)
        // Style nn hands the purchase to the Google Play flow, so the order's channel is gp and,
        // unpaid, it stays created.
        choose("nn")
        assertEquals("buyProductFailure MOError: 300106|The purchase was not paid.", game.await("buyProduct"))
        assertEquals(listOf("gp", "created"), server.orders().last().let { listOf(it["channel"], it["status"]) })
    }

    @Test
    fun thirdPartyPayThroughTheExternalPayAppIsInstalledOrderedPaidAndCompleted() {
        val game = shoppingWithThirdPartyPay("b,c")
        game.buy(0)
        choose("b")
        // With the pay app missing, the SDK shows this toast and opens the app's market page.
        assertEquals("Install the payment plugin to go on.", ShadowToast.getTextOfLatestToast())
        assertEquals("market://details?id=$payApp", shadowOf(app).nextStartedActivity.dataString)

        // Installing the package and broadcasting PACKAGE_ADDED lets the SDK resume the purchase
        // without a new tap.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = payApp })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$payApp")))
        lateinit var started: ShadowActivity.IntentForResult
        // Drains started-for-result intents until one carries request code 38484; generateSequence
        // stops at the first null, so the wait repeats until it appears.
        GameDevice.idleUntil("the pay app") {
            generateSequence { shadowOf(game).nextStartedActivityForResult }.firstOrNull { it.requestCode == 38484 }
                ?.also { started = it } != null
        }
        assertEquals(listOf(38484, "$payApp.PttActivity"), listOf(started.requestCode, started.intent.component!!.className))
        // The pay app receives the platform order id in this extra; the order was created with
        // channel gpextra.
        val order = started.intent.getStringExtra("mosdk_gp_extral_pt_customOrderId")
        assertEquals(listOf(order, "gpextra", "created"), server.orders().last().let { listOf(it["orderId"], it["channel"], it["status"]) })

        // The pay app answers with the store's receipt; the game forwards the result to the SDK.
        val paid = Intent().putExtra("DPt", order).putExtra("gp_order", "GPA.1").putExtra("gp_json", "{\"orderId\":\"GPA.1\"}")
            .putExtra("gp_sign", "c2ln+bmF0dXJl")
        // Delivers the reply to the game's onActivityResult, as the pay app's result would arrive.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, paid)
        game.await("buyProductSuccess")
        // The platform stores the signature exactly as sent and marks the order completed.
        assertEquals(listOf("completed", "c2ln+bmF0dXJl"), server.orders().last().let { listOf(it["status"], it["gpSign"]) })
        assertEquals(listOf("gpextra", order), event("event.platform.billing.end")!!.let { listOf(it["arg.channel"], it["arg.order"]) })
    }

    @Test
    fun anExternalPayAppOrderThePlatformRefusesOrCannotTakeOrNoUserSignedInIsReported() {
        val game = shoppingWithThirdPartyPay("b")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = payApp })
        server.reset() // the platform no longer knows the account
        game.buy(0)
        choose("b")
        // The platform refuses to create the order for an account it no longer knows: 500200 with
        // its inner code 1004.
        assertEquals("buyProductFailure MOError: 300105|CO: failed - 500200|1004", game.await("buyProduct"))

        // With the platform unreachable the order step fails with 100100 and no inner code.
        server.stop()
        game.heard.clear()
        game.buy(0)
        choose("b")
        assertEquals("buyProductFailure MOError: 300105|CO: failed - 100100|", game.await("buyProduct"))

        // With nobody logged in the order step fails with 200100.
        sdk.logout(game)
        game.heard.clear()
        game.buy(0)
        choose("b")
        assertEquals("buyProductFailure MOError: 300105|CO: failed - 200100|", game.await("buyProduct"))
    }

    @Test
    fun aGooglePreRegistrationRewardIsSentToThePlatformOnceAndConsumed() {
        // The store holds an owned pre-registration item for this app before the game starts.
        PlayStore.reward(app.packageName, "com.brinorel.mdeivy.wsrbe.prereg")
        val game = loggedIn()
        // A lambda so each call reads the events list afresh while the device runs.
        val outcomes = { events.map { it.name }.filter { it.startsWith("mosdk_evetnt_send_google_pre_registration_rewards_") } }
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        // Done when the reward item was consumed and the send to the platform reported an outcome.
        GameDevice.idleUntil("the reward") { PlayStore.owned().isEmpty() && outcomes().isNotEmpty() }
        val sent = server.requests().last { it.path == "/platform/activity/commonActivity" }.params
        // The reward is sent to the common activity endpoint as activity 4, with the role name,
        // server and user.
        assertEquals(listOf("4", "Hero", "server1", uid()), listOf(sent["activityId"], sent["gameuserid"], sent["serverid"], sent["userid"]))

        // The same reward again: the platform has given it, and the purchase is consumed all the same.
        PlayStore.reward(app.packageName, "com.brinorel.mdeivy.wsrbe.prereg")
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        // The second send is refused by the platform, yet the item is consumed all the same.
        GameDevice.idleUntil("the second reward") { PlayStore.owned().isEmpty() && outcomes().size == 2 }
        assertEquals(listOf("mosdk_evetnt_send_google_pre_registration_rewards_success",
            "mosdk_evetnt_send_google_pre_registration_rewards_failed"), outcomes())
        // The reward flow never reports buy or consume lines to the game.
        assertFalse("the game buys nothing", game.heard.any { it.startsWith("consume") || it.startsWith("buy") })
    }

    @Test
    fun aPurchaseWithoutActivityProductOrServerAndRoleFailsWithItsCode() {
        val game = GameDevice.start()
        // Without a login these three calls fail with the same codes as showPtList above.
        sdk.purchaseProduct(null, product(gem60), null)
        sdk.purchaseProduct(game, null, null)
        sdk.purchaseProduct(game, product(gem60), null)
        assertEquals(listOf("100103", "300100", "300407"),
            (game.heard - "initSuccess").map { it.substringAfter("MOError: ").substringBefore("|") })
    }

    @Test
    fun aPurchaseThatThePurchaseRecordChoosesFailsWithoutALogin() {
        server.setAppVar("mosdk_platform_should_get_pt_record_from_server", "Y")
        val game = GameDevice.start()
        sdk.purchaseProduct(game, product(gem60), null)
        // When the purchase record must be checked, a purchase without a login stops with 200100.
        assertEquals(listOf("200100"), (game.heard - "initSuccess").map { it.substringAfter("MOError: ").substringBefore("|") })
    }

    @Test
    fun aProductTheStoreDoesNotSellFailsAfterItsOrderAndLeavesTheStoreFree() {
        val game = shopping()
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        // The platform lists gem6480 but the store does not, so the order is created and the store
        // step fails with its own message.
        sdk.purchaseProduct(game, product("com.brinorel.mdeivy.wsrbe.gem6480"), null)
        assertEquals("buyProductFailure MOError: 300105|Unknown product id com.brinorel.mdeivy.wsrbe.gem6480",
            game.await("buyProduct"))
        // The failed order stays at created.
        assertEquals("created", server.orders().last()["status"])
        game.heard.clear()
        // The next purchase runs normally and fails only because it is unpaid, so the first
        // failure left nothing pending in the store.
        game.buy(0)
        assertEquals("buyProductFailure MOError: 300106|The purchase was not paid.", game.await("buyProduct"))
    }

    @Test
    fun aProductThePlatformDoesNotSellFailsItsOrderCreation() {
        val game = shopping()
        PlayStore.pays(true)
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        sdk.purchaseProduct(game, product("com.brinorel.mdeivy.wsrbe.gem999"), null)
        // The platform does not sell gem999, so order creation fails with 300104 and inner code
        // 1014.
        assertEquals("buyProductFailure MOError: 300104|1014|", game.await("buyProduct"))
        // No order is recorded and the store holds nothing, since the store step never ran.
        assertTrue(server.orders().isEmpty() && PlayStore.owned().isEmpty())
    }

    companion object {
        /** What the browser or the WebView's engine does: fetches [url], posting [body] if given. */
        fun fetch(url: String, body: ByteArray? = null): String {
            // A plain GET unless a body is given; then doOutput turns the request into a POST
            // carrying the body.
            val connection = URL(url).openConnection() as HttpURLConnection
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            // Reads the whole answer and decodes it as UTF-8, Kotlin's default for
            // String(ByteArray).
            return connection.inputStream.use { String(it.readBytes()) }
        }
    }
}
