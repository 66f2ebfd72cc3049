/*
 * Drives the SDK's start-up under Robolectric against a local test server. Each test sets server
 * variables, starts the game through GameDevice, and runs the main looper until an expected
 * answer, alert or activity appears. It then checks the callbacks the game heard, the config
 * values read back through WSRBEU.shared(), and the dialogs and links that were opened. The
 * helpers share the server field inherited from GameTest, which withServerStopped replaces.
 * restart simulates a process death that keeps stored data, so later starts see the cached config.
 */
package com.brinorel.mdeivy.wsrbe

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.brinorel.mdeivy.wsrbe.example.GameActivity
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.sc.MOClient
import com.brinorel.mdeivy.wsrbe.ui.MOProgressForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.WFAlterBgActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

class StartUpTest : GameTest() {
    /**
     * These are getters, not stored values, so each use reads the current application and shared
     * instance again, including after restart's newProcess.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sdk get() = WSRBEU.shared()
    /**
     * Captured when JUnit creates the instance for a test method, before any test body changes the
     * default locale.
     */
    private val systemLocale = Locale.getDefault()
    /**
     * The link the tip OK buttons are expected to open, compared against openedLink.
     */
    private val tipLink = "https://localhost:8443/platform/help?topic=update"

    /**
     * Several tests set the JVM-wide default locale, so later tests in the same run would
     * otherwise inherit German, Korean or Thai.
     */
    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    /** The game's process ends and the game starts again, keeping what the phone stored. */
    private fun restart(): GameActivity {
        // The order follows a cold start: a fresh process, then ApplicationInit with the
        // application, then the game activity.
        newProcess()
        sdk.ApplicationInit(app)
        return GameDevice.start()
    }

    /** Runs the main looper a little longer, for answers that should not come. */
    private fun settle() {
        // Wall-clock deadline of 400 ms, so idleUntil keeps pumping the looper until then. A stray
        // second callback gets the chance to arrive, which gives the absence checks their meaning.
        val end = System.currentTimeMillis() + 400
        GameDevice.idleUntil("a moment") { System.currentTimeMillis() > end }
    }

    /**
     * Reduces plugin ids to short names, e.g. "com.brinorel.mdeivy.wsrbe.google.Plugin" becomes
     * "com.brinorel.mdeivy.wsrbe.google" and then "google". As a set, order and duplicates are
     * ignored.
     */
    private fun plugins() = sdk.getPluginIds().map { it.substringBeforeLast(".Plugin").substringAfterLast('.') }.toSet()

    /**
     * Config sync requests recorded by the server; tests read their "time" and "locale"
     * parameters.
     */
    private fun syncs() = server.requests().filter { it.path == "/platform/config/zzzinit" }

    private fun withServerStopped(block: () -> Unit) {
        server.stop()
        // Syncs made inside block hit a stopped server and fail.
        try {
            block()
        } finally {
            // Runs even when an assertion in block throws, so the field again holds a running
            // server for the rest of the test and for cleanup.
            server = GameDevice.server()
        }
    }

    private fun newAlert(old: Any?): android.app.AlertDialog {
        // Compares by identity, so an alert left from an earlier step is not taken for the new
        // one; with old null, any alert counts.
        GameDevice.idleUntil("a new alert") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== old } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps a button of an AlertDialog, whose listener runs through the main looper. */
    private fun press(dialog: android.app.AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Without this idle, checks right after press would see the state from before the listener
        // ran.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric's nextStartedActivity takes the intent off its queue, so each link is read once;
     * it returns null when nothing was started.
     */
    private fun openedLink() = shadowOf(app).nextStartedActivity?.dataString

    private fun guestLogin(game: GameActivity) {
        // login starts QWActivity; the !! fails the test if its form is not showing.
        sdk.login(game)
        (GameDevice.follow() as QWActivity).form!!.findViewById<View>(R.id.mosdk_id_guest).performClick()
    }

    @Test
    fun startUpSyncsTheConfigLoadsThePluginsAndReportsInitSuccess() {
        val game = GameDevice.start()
        // Waits for the last start-up request; settle then covers a possible second init callback.
        GameDevice.idleUntil("the ad answer") { server.requests().any { it.path == "/api/" } }
        settle()

        // An exact list: a duplicate initSuccess would fail here.
        assertEquals(listOf("initSuccess"), game.heard)
        assertTrue(sdk.isRequestSuccessfully())
        assertTrue(MOClient.hasAASJSON(app))
        assertEquals("10001", sdk.getValue("mosdk_morlia_app_id"))
        assertEquals(setOf("ptkj", "gamecore", "resourceloader", "google", "facebook", "appsflyer",
            "wyzf", "aihelp", "floatwindow", "hytracker"), plugins())
        // Nothing is cached on a first start, so the sync sends time "0"; single() also requires
        // exactly one sync.
        assertEquals("0", syncs().single().params["time"])
    }

    @Test
    fun withNoServerTheFirstStartShowsTheSyncAlertAndReportsInitFailure() = withServerStopped {
        // The server is down before the first start, so there is no cached config to fall back on.
        val game = GameDevice.start()
        settle()

        // Exactly one callback, and it must be a failure.
        assertEquals(1, game.heard.size)
        assertTrue(game.heard[0].startsWith("initFailure"))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.mosdk_message_for_syns_failed), shadowOf(alert).message)
        assertFalse(MOClient.hasAASJSON(app))
    }

    @Test
    fun aLaterStartUsesTheCachedConfigThatTheServerCallsFresh() {
        GameDevice.start()
        // The timestamp the server holds for the config, which the second start must send back as
        // "time".
        val modified = server.modified()

        assertEquals(listOf("initSuccess"), restart().heard)
        // The fresh (-12) answer carries no config: the values are the cached ones.
        assertEquals(listOf("0", modified), syncs().map { it.params["time"] })
        assertEquals("10001", sdk.getValue("mosdk_morlia_app_id"))
        assertTrue(sdk.isRequestSuccessfully())

        // With a cached config the failed sync shows no alert, only initFailure.
        withServerStopped {
            // Same stopped server as the first-start failure test, but the cached config now
            // suppresses the alert.
            assertTrue(restart().heard.single().startsWith("initFailure"))
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun thePluginListGetsTheFixedPluginsSkipsMorliaAndFailsOnAnUnknownOrEmptyName() {
        // These seven plugins are expected whatever mosdk_plugins lists.
        val fixed = setOf("ptkj", "gamecore", "resourceloader", "wyzf", "aihelp", "floatwindow", "hytracker")
        server.setAppVar("mosdk_plugins", "morlia;google")
        assertEquals(listOf("initSuccess"), GameDevice.start().heard)
        // "morlia" in the list adds no plugin; only "google" joins the fixed set.
        assertEquals(fixed + "google", plugins())
        server.setAppVar("mosdk_plugins", "")
        // An empty list leaves just the fixed plugins.
        assertEquals(listOf("initSuccess"), restart().heard)
        assertEquals(fixed, plugins())
        // An empty name between ";;" and the unknown "paypal" each make init fail; the list is
        // passed as the assertion message to name the case.
        for (list in listOf("google;;facebook", "google;paypal")) {
            server.setAppVar("mosdk_plugins", list)
            assertTrue(list, restart().heard.single().startsWith("initFailure"))
        }
    }

    @Test
    fun pluginsDestroyedAndInitialisedAgainWorkAgain() {
        val game = GameDevice.start()
        // Looked up by full class name; !! fails the test if the plugin did not load.
        val google = sdk.getPlugin("com.brinorel.mdeivy.wsrbe.google.Plugin")!!
        val appsflyer = sdk.getPlugin("com.brinorel.mdeivy.wsrbe.appsflyer.Plugin")!!
        google.pluginDestory()
        appsflyer.pluginDestory()
        // Destroying the google plugin removes its "auth.google" registration.
        assertNull(sdk.getAuth("auth.google"))
        assertTrue(google.pluginInit(game))
        assertTrue(appsflyer.pluginInit(game))
        // Identity check: init registers the very same plugin object again.
        assertTrue(sdk.getAuth("auth.google") === google)
        // Counts earlier events so that drop(before) leaves only the ones this call logs.
        val before = AppsFlyerLib.getInstance().loggedEvents.size
        sdk.sendCustomEventStatistics("level_10")
        assertEquals(listOf("level_10"), AppsFlyerLib.getInstance().loggedEvents.drop(before).map { it.name })
    }

    @Test
    fun configurationQueriesAnswerFromTheSyncedConfig() {
        // Before any start these give their defaults: 30, "en" and false.
        assertEquals(30, sdk.phoneCheckCodeCountTime())
        assertEquals("en", sdk.getLocale())
        assertFalse(sdk.isRequestSuccessfully())
        server.setAppVar("mosdk_phone_check_code_count_down", "45")
        server.setAppVar("mosdk_locale", "ko-KR")
        // Init result 3 is expected back as TLGameLevel.THREE.
        server.setInitResult(3)
        GameDevice.start()

        assertEquals("example", sdk.getValue("mosdk_morlia_app_suffix"))
        assertNull(sdk.getValue("mosdk_no_such_key"))
        // The stored string "10001" parses to the int; a missing key returns the given default, 7.
        assertEquals(10001, sdk.getInt("mosdk_morlia_app_id", 0))
        assertEquals(7, sdk.getInt("mosdk_no_such_key", 7))
        assertEquals(45, sdk.phoneCheckCodeCountTime())
        assertEquals("ko-KR", sdk.getLocale())
        assertEquals(TLGameLevel.THREE, sdk.getSDkGameLevel())
        assertTrue(sdk.isRequestSuccessfully())
        assertEquals(HWUtil.getDeviceID(app), sdk.getSDKDeviceID(app))
    }

    @Test
    fun getBooleanTakesOnlyTheYesSpellings() {
        // Only these exact spellings count as true. "Yes", "True", " Y", "1" and "N" give false
        // even though the default passed is true.
        val yes = listOf("Y", "y", "YES", "yes", "TRUE", "true")
        val no = listOf("N", "1", "Yes", "True", " Y")
        (yes + no).forEachIndexed { i, v -> server.setAppVar("flag_$i", v) }
        server.setAppVar("flag_empty", "")
        GameDevice.start()

        assertEquals(yes.map { true } + no.map { false }, (yes + no).indices.map { sdk.getBoolean("flag_$it", true) })
        // An empty value yields true here, where the default is also true.
        assertTrue(sdk.getBoolean("flag_empty", true))
        assertFalse(sdk.getBoolean("flag_missing", false))
    }

    @Test
    fun languageIsTheStoredChoiceElseTheSystemsAndFollowsConfigurationChanges() {
        // With a German system locale the set-up language is "de-DE", and the first sync sends it
        // as "locale".
        Locale.setDefault(Locale.GERMANY)
        assertEquals("de-DE", sdk.getSetUpLanguage(app))
        val game = GameDevice.start()
        assertEquals("de-DE", syncs().single().params["locale"])

        // The choice stored at the start stays; the applied locale follows the system.
        Locale.setDefault(Locale.KOREA)
        // The choice stored at the first start survives a system change.
        assertEquals("de-DE", sdk.getSetUpLanguage(app))
        sdk.onConfigurationChanged(Configuration(), app)
        // The default was already Korean; onConfigurationChanged leaves it there rather than
        // restoring the stored German.
        assertEquals(Locale.KOREA, Locale.getDefault())
        sdk.setLocale("zh-Hans")
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault())

        // QWActivity takes its resources in the system language through attachBaseContext.
        Locale.setDefault(Locale("th", "TH"))
        sdk.login(game)
        // Only the language survives: Locale("th"), not th-TH.
        assertEquals(Locale("th"), GameDevice.follow()!!.resources.configuration.locales[0])
    }

    @Test
    fun systemLocalesMapToSdkCodesAndBack() {
        // Hong Kong and bare Chinese fall to "zh-Hant"; Japanese and Spanish fall to "en"; bare
        // Thai becomes "th-TH".
        val codes = mapOf(Locale.CHINA to "zh-Hans", Locale.TAIWAN to "zh-Hant", Locale("zh", "HK") to "zh-Hant",
            Locale.CHINESE to "zh-Hant", Locale.UK to "en", Locale.KOREA to "ko-KR", Locale.GERMANY to "de-DE",
            Locale.CANADA_FRENCH to "fr-CA", Locale("th") to "th-TH", Locale.JAPAN to "en", Locale("es") to "en")
        for ((system, code) in codes) {
            Locale.setDefault(system)
            assertEquals(system.toString(), code, sdk.getSetUpLanguage(app))
        }
        // The reverse is not symmetric: "ja-JP" gives Japan although Japan maps to "en", "de-DE"
        // gives the bare German language, and an unknown "xx" gives English.
        val locales = mapOf("zh-Hans" to Locale.SIMPLIFIED_CHINESE, "zh-Hant" to Locale.TRADITIONAL_CHINESE,
            "en" to Locale.ENGLISH, "ko-KR" to Locale.KOREA, "de-DE" to Locale.GERMAN, "fr-CA" to Locale.FRENCH,
            "th-TH" to Locale("th"), "ja-JP" to Locale.JAPAN, "xx" to Locale.ENGLISH)
        for ((code, locale) in locales) {
            assertEquals(code, locale, sdk.getLocaleWithMoLanguageCode(code))
        }
        // An empty code gives null rather than English.
        assertNull(sdk.getLocaleWithMoLanguageCode(""))
    }

    @Test
    fun tipsAfterTheSyncOpenTheirLinkFromOk() {
        server.setAppVar("mosdk_tip_logic_type", "tips")
        GameDevice.start()
        // A "tips" tip opens WFAlterBgActivity, which holds the alert.
        assertTrue(GameDevice.follow() is WFAlterBgActivity)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version of the example game is ready.", shadowOf(alert).message)
        press(alert, DialogInterface.BUTTON_POSITIVE)
        assertEquals(tipLink, openedLink())

        // "update" is the forced update: a tip that cannot be cancelled and stays after OK.
        server.setAppVar("mosdk_tip_logic_type", "update")
        restart()
        GameDevice.follow()
        // "update" shows a DLTipDialog instead of an AlertDialog, so its button is found by its
        // text.
        val tip = ShadowDialog.getLatestDialog() as DLTipDialog
        assertFalse(shadowOf(tip).isCancelable)
        val ok = ArrayList<View>()
        tip.window!!.decorView.findViewsWithText(ok, "Update", View.FIND_VIEWS_WITH_TEXT)
        ok.filterIsInstance<Button>().single().performClick()
        assertEquals(tipLink, openedLink())
        // The forced tip still shows after OK, so the player cannot go past it.
        assertTrue(tip.isShowing)
    }

    @Test
    fun tipsAfterALoginComeBeforeTheLoginReachesTheGame() {
        server.setAppVar("mosdk_tip_logic_type", "tipsl")
        val game = GameDevice.start()
        guestLogin(game)
        // The login shows the tip before any loginSuccess reaches the game.
        val tip = newAlert(null)
        assertEquals("Update", shadowOf(tip).title)
        assertFalse(game.heard.any { it.startsWith("loginSuccess") })
        press(tip, DialogInterface.BUTTON_NEGATIVE)
        // Cancel lets the held login through to the game.
        assertTrue(game.heard.last().startsWith("loginSuccess"))

        // "updatel": OK opens the link, and the login never reaches the game.
        server.setAppVar("mosdk_tip_logic_type", "updatel")
        val again = restart()
        guestLogin(again)
        // Passing the old tip makes sure the wait is for the "updatel" alert, not the "tipsl" one.
        val update = newAlert(tip)
        press(update, DialogInterface.BUTTON_POSITIVE)
        assertEquals(tipLink, openedLink())
        // Gives a late loginSuccess time to arrive before checking that none did.
        settle()
        assertFalse(again.heard.any { it.startsWith("loginSuccess") })
    }

    @Test
    fun announcementsShowOneTabPerItemWithTheTappedTabsContent() {
        val game = GameDevice.start()
        sdk.presentAnnouncement(game)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as DLAnnouncementDialog
        val list = dialog.findViewById<ListView>(R.id.mosdk_id_announcement_content_items_listview)
        val content = dialog.findViewById<TextView>(R.id.mosdk_id_announcement_content_texview)
        // One tab button per announcement item, taken from the list's visible rows.
        val tabs = (0 until list.childCount).map { list.getChildAt(it).findViewById<Button>(R.id.announcement_content_button_id) }
        assertEquals(listOf("News", "Events"), tabs.map { it.text.toString() })
        assertEquals("Announcements", dialog.findViewById<TextView>(R.id.mosdk_id_announcement_form_headr_title_textview).text.toString())
        // Before any tap, the first tab's content is shown.
        assertEquals("Welcome to the example game. Version 1.0 is out now.", content.text.toString())
        tabs[1].performClick()
        assertEquals("Log in every day this week for a daily reward.", content.text.toString())

        var closed = 0
        // showAnnouncement returns true when shown, and the close listener runs once on close.
        assertTrue(sdk.showAnnouncement(game) { closed++ })
        val shown = ShadowDialog.getLatestDialog() as DLAnnouncementDialog
        shown.findViewById<Button>(R.id.mosdk_id_announcement_form_header_close_button).performClick()
        assertFalse(shown.isShowing)
        assertEquals(1, closed)

        // With more tabs than fit, a tap still shows its content.
        server.setAppVar("mosdk_announcement_items", (0 until 30).joinToString(",") { "Item $it" })
        server.setAppVar("mosdk_announcement_content_1", "Second")
        sdk.presentAnnouncement(restart())
        settle()
        val long = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.mosdk_id_announcement_content_items_listview)
        // ListView only creates rows that fit, so fewer than 30 children exist; child 1 is still
        // the second item.
        assertTrue(long.childCount < 30)
        long.getChildAt(1).findViewById<Button>(R.id.announcement_content_button_id).performClick()
        assertEquals("Second", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.mosdk_id_announcement_content_texview).text.toString())

        server.setAppVar("mosdk_announcement_enable", "N")
        // With announcements disabled, showAnnouncement returns false and shows nothing.
        assertFalse(sdk.showAnnouncement(restart(), null))
    }

    @Test
    fun resourcesLoadWithoutThePacksAndThePhoneCodePickerOffersItsBuiltInList() {
        val game = GameDevice.start()
        // Lines are joined without separators, so the products text must match the asset with its
        // line breaks removed.
        val products = app.assets.open("haiwan_products.json").bufferedReader().readLines().joinToString("")
        // Products arrive asynchronously; null means not loaded yet.
        GameDevice.idleUntil("the products") { sdk.getProductsInfor() != null }
        assertEquals(products, sdk.getProductsInfor())

        sdk.login(game)
        val screen = GameDevice.follow() as QWActivity
        // The join button switches the form to the one holding the phone-code button.
        screen.form!!.findViewById<View>(R.id.mosdk_id_join).performClick()
        val code = screen.form!!.findViewById<Button>(R.id.mosdk_bind_form_phone_code_btn)
        code.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog().listView
        // A built-in list of 12 entries, with China first.
        assertEquals(12, picker.adapter.count)
        assertEquals("China(+86)", picker.adapter.getItem(0).toString())
        // Position 3 is expected to set "+82" on the button.
        picker.performItemClick(null, 3, 3)
        assertEquals("+82", code.text.toString())
    }

    @Test
    fun aSplashAdShowsTheProgressFormWhoseEndReportsInitSuccessOnce() {
        // A 500 ms ad with no link.
        server.setAd("{\"duration\":500}")
        val (game, screen) = GameDevice.startBehindAd()
        val form = screen.form as MOProgressForm
        assertTrue(form.isShowing)
        // Waits for the ad image to load into the button.
        GameDevice.idleUntil("the ad image") { form.findViewById<ImageButton>(R.id.mosdk_id_ad).drawable != null }

        GameDevice.idleUntil("the init result") { game.heard.isNotEmpty() }
        settle()
        // The progress form's end still yields exactly one initSuccess, and the ad screen
        // finishes.
        assertEquals(listOf("initSuccess"), game.heard)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aTappedSplashAdOpensItsLinkAndStillReportsInitSuccessOnce() {
        // A 5000 ms ad, so it is still up when tapped.
        server.setAd("{\"duration\":5000,\"link\":\"https://localhost:8443/platform/help?topic=adC\"}")
        val (game, screen) = GameDevice.startBehindAd()
        val form = screen.form as MOProgressForm
        // Waits until the sync has produced a client before tapping.
        GameDevice.idleUntil("the sync") { sdk.aasClient != null }

        form.findViewById<ImageButton>(R.id.mosdk_id_ad).performClick()
        assertEquals("https://localhost:8443/platform/help?topic=adC", openedLink())
        settle()
        // Tapping the ad opens its link but adds no second initSuccess.
        assertEquals(listOf("initSuccess"), game.heard)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun gameFlowControlFollowsTheInitResultAndTheFlowEvents() {
        // Init result 1 is expected to switch policy control on.
        server.setInitResult(1)
        val game = GameDevice.start()
        // The cast to the concrete gamecore Plugin reaches isPolicyControl.
        val core = sdk.getPlugin("com.brinorel.mdeivy.wsrbe.gamecore.Plugin") as com.brinorel.mdeivy.wsrbe.gamecore.Plugin
        assertTrue(core.isPolicyControl())
        sdk.gameFlowIsWithoutControl(game)
        assertFalse(core.isPolicyControl())
        // applicationShouldGoToServer0 turns control back on after gameFlowIsWithoutControl turned
        // it off.
        sdk.applicationShouldGoToServer0(game)
        assertTrue(core.isPolicyControl())

        server.setInitResult(0)
        sdk.getStatusInforFromServer(game)
        // The status request is asynchronous; the new result 0 turns control off and sets level
        // ZERO.
        GameDevice.idleUntil("the server status") { !core.isPolicyControl() }
        assertEquals(TLGameLevel.ZERO, sdk.getSDkGameLevel())
        sdk.gameFlowIsUnderControl(game)
        assertTrue(core.isPolicyControl())
    }
}
