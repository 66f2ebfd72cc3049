/*
 * Each test starts from a freshly reset SDK and a reset platform server, both prepared by GameTest
 * before it runs, and drives the SDK through the example game on Robolectric. The helpers act as
 * the player and the system would. logIn fills in the SDK's login form, and tapFloat sends raw
 * touch events to the float button. forgetStarted empties Robolectric's queues of started screens,
 * so a later check sees only screens started after that point. floatLayout reads the float window
 * controller's private layout by reflection, and a null layout means no float window is shown. All
 * tests share the singleton SDK and the server field inherited from GameTest.
 */
package com.brinorel.mdeivy.wsrbe

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.appsflyer.AppsFlyerLib
import com.brinorel.mdeivy.wsrbe.activitymode.ActivityMode1
import com.brinorel.mdeivy.wsrbe.example.GameActivity
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.facebook.SnsViewForm
import com.brinorel.mdeivy.wsrbe.floatwindow.FloatActionController
import com.brinorel.mdeivy.wsrbe.floatwindow.SVActivity
import com.brinorel.mdeivy.wsrbe.floatwindow.view.FloatLayout
import com.brinorel.mdeivy.wsrbe.ptkj.RTPermissionManager
import com.brinorel.mdeivy.wsrbe.ptkj.ui.MenuForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.WlForm
import com.brinorel.mdeivy.wsrbe.ui.MOWlForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.brinorel.mdeivy.wsrbe.ui.QYForm
import net.aihelp.ui.SupportScreenActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** The float window, help, statistics, game user info, web forms and permissions. */
class ExtrasTest : GameTest() {

    /**
     * This is a getter, not a stored value, so every use calls WSRBEU.shared() at that moment.
     */
    private val sdk get() = WSRBEU.shared()

    /** The next screen started (by the SDK or the game), or null. */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Each call to started() or nextStartedActivityForResult removes one entry, so these loops run
     * until the queue is empty. The second loop runs only when a game is given, and it empties the
     * game's queue of screens started for a result.
     */
    private fun forgetStarted(game: Activity? = null) {
        while (started() != null) continue
        while (game != null && shadowOf(game).nextStartedActivityForResult != null) continue
    }

    /** Logs in on the login form as the player would: with a name and password, or as a guest. */
    private fun logIn(game: GameActivity, name: String? = null, password: String = "") {
        // This records how many callbacks were heard before the login. The wait below ends on any
        // new callback, and the assertion then checks that it is a login success.
        val heard = game.heard.size
        // This clears earlier starts before the SDK opens its login screen.
        forgetStarted()
        sdk.login(game)
        // If the followed screen has no form, the !! makes the test fail here.
        val form = (GameDevice.follow() as QWActivity).form!!
        if (name == null) {
            form.findViewById<View>(R.id.mosdk_id_guest).performClick()
        } else {
            form.findViewById<EditText>(R.id.mosdk_et_user).setText(name)
            form.findViewById<EditText>(R.id.mosdk_et_pwd).setText(password)
            form.findViewById<View>(R.id.mosdk_id_login).performClick()
        }
        // Any new callback ends this wait, success or failure. The assertion below then judges
        // which one it was.
        GameDevice.idleUntil("the login") { game.heard.size > heard }
        // The last callback is used as the failure message, so a failed login shows what was heard
        // instead.
        assertTrue(game.heard.last(), game.heard.last().startsWith("loginSuccess"))
        // This removes the screens the login started, including the game's starts for a result, so
        // each test continues from empty queues.
        forgetStarted(game)
    }

    /**
     * The field is private to the FloatActionController singleton. GameTest.newProcess sets it to
     * null, and it stays null until a float window is built.
     */
    private fun floatLayout(): FloatLayout? {
        val field = FloatActionController::class.java.getDeclaredField("mFloatLayout")
        field.isAccessible = true
        return field.get(FloatActionController.sharedInstance()) as FloatLayout?
    }

    /**
     * The down time and the event time are both now, and the meta state is 0. The event goes
     * straight to the view's dispatchTouchEvent.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Taps the float button and, when [item] is given, the menu item at that place. */
    private fun tapFloat(layout: FloatLayout, item: Int? = null): LinearLayout {
        // A down and an up at the same point, with no move in between, make a tap and not a drag.
        touch(layout, MotionEvent.ACTION_DOWN, 2f, 2f)
        touch(layout, MotionEvent.ACTION_UP, 2f, 2f)
        val menu = layout.findViewById<LinearLayout>(R.id.id_mosdk_floatwindow_menu)
        // item is an index into the menu's children, in the order the first test asserts: 0 News,
        // 1 Facebook, 2 Account, 3 Help, 4 Events, 5 Support.
        if (item != null) {
            assertEquals("the menu opens", View.VISIBLE, menu.visibility)
            menu.getChildAt(item).performClick()
        }
        return menu
    }

    private fun presentFloat(game: GameActivity) {
        // The role id and server id are fixed, and the locale is whatever the SDK currently
        // reports.
        sdk.presentFloatWindow(game, TQGameUser("role1", "server1", sdk.getLocale()))
    }

    /**
     * This is null when the followed QWActivity has no form.
     */
    private fun formOfNextScreen(): QYForm? = (GameDevice.follow() as QWActivity).form

    @Test
    fun floatWindowAsksForTheOverlayOnceThenShowsTheButtonAndTheMenuItems() {
        val game = GameDevice.start()
        logIn(game)
        // Overlays are refused, so presenting the float window asks for the overlay permission
        // with request code 300 instead of showing the button.
        ShadowSettings.setCanDrawOverlays(false)
        presentFloat(game)
        val ask = shadowOf(game).nextStartedActivityForResult
        assertEquals(300, ask.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        // This second call comes while the first request is still open. It starts nothing new and
        // still builds no layout.
        presentFloat(game)
        assertNull("asked once", shadowOf(game).nextStartedActivityForResult)
        assertNull(floatLayout())

        ShadowSettings.setCanDrawOverlays(true)
        // Overlays are allowed before the result arrives, so handling the result builds the float
        // window.
        shadowOf(game).receiveResult(ask.intent, Activity.RESULT_OK, null)
        forgetStarted()
        val layout = floatLayout()!!
        // The layout is added through the window manager and is attached only once the looper
        // runs, which is why the test waits.
        GameDevice.idleUntil("the float window's layout") { layout.isAttachedToWindow }
        val menu = layout.findViewById<LinearLayout>(R.id.id_mosdk_floatwindow_menu)
        // tapFloat's item indexes refer to the positions of this list.
        assertEquals(listOf("News", "Facebook", "Account", "Help", "Events", "Support"), (0 until menu.childCount).map {
            menu.getChildAt(it).findViewById<TextView>(R.id.id_mosdk_floatwindow_item_tittle).text.toString()
        })

        // Dragged, the button snaps to the nearer edge.
        val params = layout.layoutParams as WindowManager.LayoutParams
        // Take a screen 480 px wide and a button 60 px wide. Releasing at 475 snaps the button to
        // x = 420, which is width minus the button's width. Releasing at 5 snaps it to x = 0.
        val width = game.resources.displayMetrics.widthPixels
        for (to in listOf(width - 5f, 5f)) {
            touch(layout, MotionEvent.ACTION_DOWN, 20f, 20f)
            touch(layout, MotionEvent.ACTION_MOVE, to, 100f)
            touch(layout, MotionEvent.ACTION_UP, to, 100f)
            assertEquals(if (to > 5f) width - layout.width else 0, params.x)
        }
        // Released at the very middle, it snaps right and its menu opens leftwards, on the screen.
        touch(layout, MotionEvent.ACTION_DOWN, 20f, 20f)
        // width / 2 is integer division, so on an odd width the release point is the left of the
        // two middle pixels.
        touch(layout, MotionEvent.ACTION_MOVE, (width / 2).toFloat(), 100f)
        touch(layout, MotionEvent.ACTION_UP, (width / 2).toFloat(), 100f)
        assertEquals(width - layout.width, params.x)
        assertEquals(0, (tapFloat(layout).layoutParams as FrameLayout.LayoutParams).leftMargin)
        // A second tap closes the menu that the tap above opened. The next item tap then opens the
        // menu itself, as tapFloat's visibility check requires.
        tapFloat(layout)

        // Items: a announcement, f Facebook, uc user centre, sv web dialog, ca activity, cs help.
        tapFloat(layout, 0)
        // News shows the announcement dialog over the game.
        assertTrue(ShadowDialog.getLatestDialog() is DLAnnouncementDialog)
        tapFloat(layout, 5)
        // Support opens AIHelp with entrance E001, the same entrance showAIHelpCenter uses below.
        assertEquals("E001", started()!!.getStringExtra(SupportScreenActivity.EXTRA_ENTRANCE))
        tapFloat(layout, 2)
        assertTrue(formOfNextScreen() is MenuForm)
        tapFloat(layout, 3)
        // Help shows an SVActivity as a dialog. Its web view loads the URL held under the config
        // key mosdk_fw_sv_wv_url.
        val sv = ShadowDialog.getLatestDialog() as SVActivity
        assertEquals(sdk.getValue("mosdk_fw_sv_wv_url"), shadowOf(sv.findViewById<WebView>(R.id.id_mosdk_fw_sv_lview)).lastLoadedUrl)
        // While that dialog is showing, tapping the button leaves the menu GONE.
        assertEquals("no menu over its screen", View.GONE, tapFloat(layout).visibility)
        sv.findViewById<View>(R.id.id_mosdk_fw_sv_close_button).performClick()
        assertFalse(sv.isShowing)
        // Facebook opens an SnsViewForm, and its close button hands the menu back for the next
        // item.
        tapFloat(layout, 1)
        val facebook = formOfNextScreen() as SnsViewForm
        facebook.findViewById<View>(R.id.mosdk_facebook_close).performClick()
        // Closed with the back key instead, the screens give the menu back too.
        tapFloat(layout, 3)
        (ShadowDialog.getLatestDialog() as SVActivity).onBackPressed()
        tapFloat(layout, 1)
        (formOfNextScreen() as SnsViewForm).onBackPressed()
        tapFloat(layout, 4)
        // Events opens an ActivityMode1 form on a new SDK screen.
        assertTrue(formOfNextScreen() is ActivityMode1)

        sdk.dismisFloatWindow(game)
        // Removal also goes through the window manager, so the test waits for the layout to
        // detach. The controller's field is null afterwards.
        GameDevice.idleUntil("the float window's removal") { !layout.isAttachedToWindow }
        assertNull(floatLayout())
    }

    @Test
    fun floatWindowNeedsMosdkFwEnableY() {
        // With the flag set to N, presenting the float window asks nothing and builds nothing,
        // even though overlays are allowed below.
        server.setAppVar("mosdk_fw_enable", "N")
        val game = GameDevice.start()
        ShadowSettings.setCanDrawOverlays(true)
        presentFloat(game)
        assertNull(shadowOf(game).nextStartedActivityForResult)
        assertNull(floatLayout())
    }

    @Test
    fun floatWindowWithoutItemsOpensAnEmptyMenu() {
        // An empty type list produces a menu with no children, and the tap still makes that menu
        // VISIBLE.
        server.setAppVar("mosdk_fw_types", "")
        val game = GameDevice.start()
        ShadowSettings.setCanDrawOverlays(true)
        presentFloat(game)
        val menu = tapFloat(floatLayout()!!)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(0, menu.childCount)
    }

    @Test
    fun floatItemsThatNeedALoginDoNothingWithoutOneAndTheMenuStillOpens() {
        val game = GameDevice.start()
        ShadowSettings.setCanDrawOverlays(true)
        presentFloat(game)
        // Overlays are already allowed, so no screen is started for the permission.
        assertNull("no need to ask", shadowOf(game).nextStartedActivityForResult)
        val layout = floatLayout()!!
        forgetStarted()
        // These are Facebook, Account and Events. Without a login, none of them starts a screen.
        for (item in listOf(1, 2, 4)) {
            tapFloat(layout, item)
            GameDevice.idleUntil("the main looper") { true }
            assertNull(started())
        }
        // After the login-only items have done nothing, the button still opens the menu.
        assertEquals(View.VISIBLE, tapFloat(layout).visibility)
    }

    @Test
    fun helpCentreOpensAndAConversationAskedBeforeAIHelpIsReadyOpensOnceItIs() {
        // Outside level ZERO, AIHelp starts on its first use rather than with the SDK.
        server.setInitResult(1)
        val game = GameDevice.start()
        forgetStarted()
        // AIHelp has not started yet at this level, so the request starts no screen at once.
        sdk.startAIHelpConversation(game)
        assertNull("not ready yet", started())
        var shown: Intent? = null
        // started() removes the intent from the queue, so the condition stores it in shown for the
        // checks after the wait.
        GameDevice.idleUntil("AIHelp's start") { started()?.also { shown = it } != null }
        // A conversation opens with entrance E002, while the help centre below uses E001.
        assertEquals("E002", shown!!.getStringExtra(SupportScreenActivity.EXTRA_ENTRANCE))
        sdk.showAIHelpCenter(game)
        // By now AIHelp is ready, so the help centre starts at once, without a wait.
        assertEquals("E001", started()!!.getStringExtra(SupportScreenActivity.EXTRA_ENTRANCE))
    }

    @Test
    fun helpKnowsThePlayerAfterLoginAndTheirRoleAfterSubmitGameUserInfor() {
        // The server stores HWUtil.digest of the password, and the login form is given the plain
        // password.
        server.addAccount("hero_one", HWUtil.digest("secret1"), "", "", "")
        val game = GameDevice.start()
        // This returns the user id, user name and server id extras, in that order, from a help
        // screen just opened. The queue is emptied first, so started() returns that screen.
        fun helpUser(): List<String?> {
            forgetStarted()
            sdk.showAIHelpCenter(game)
            val shown = started()!!
            return listOf(SupportScreenActivity.EXTRA_USER_ID, SupportScreenActivity.EXTRA_USER_NAME,
                SupportScreenActivity.EXTRA_SERVER_ID).map { shown.getStringExtra(it) }
        }
        // Before login there is nobody to give the role to.
        sdk.submitGameUserInfor("server0", "Nobody", "role0")
        logIn(game, "hero_one", "secret1")
        val hero = sdk.getUser()!!.ID
        // Right after the login only the user id is known. The name and server extras are null,
        // and the role submitted before the login was not kept.
        assertEquals(listOf(hero, null, null), helpUser())
        // The arguments are the server, the role name and the role id. The help screen gets the
        // role name as its user name and the server as its server id.
        sdk.submitGameUserInfor("server1", "Hero", "role1")
        assertEquals(listOf(hero, "Hero", "server1"), helpUser())
        // Another player logs in on this phone: not with the role of the one before.
        logIn(game)
        val guest = sdk.getUser()!!.ID
        // A guest login gets a different user id from the account that logged in before.
        assertFalse(guest == hero)
        assertEquals(listOf(guest, null, null), helpUser())
    }

    @Test
    fun statisticsReachAppsFlyerAndThePlatform() {
        val game = GameDevice.start()
        // Only events logged after this count are compared, so events logged earlier in the run
        // are ignored.
        val before = AppsFlyerLib.getInstance().loggedEvents.size
        // One without a name is dropped.
        sdk.sendCustomEventStatistics(null)
        // A custom event is logged under the name it is given.
        sdk.sendCustomEventStatistics("level_10")
        sdk.gameServerSelected(game)
        sdk.gameRoleCreated(game)
        sdk.theNoviceTutorialHasPassed(game)
        sdk.startPrepare(game)
        sdk.finishPrepare(game)
        // The names follow the order of the calls above, and the dropped null event leaves no
        // entry.
        val names = listOf("level_10", "gameserver", "create", "novicetutorial", "before", "after")
        assertEquals(names, AppsFlyerLib.getInstance().loggedEvents.drop(before).map { it.name })
        // The platform receives these events asynchronously, so the test waits for all of them.
        GameDevice.idleUntil("the platform's statistics") { server.events().containsAll(names) }
        // The first addDot request carries the app id from the config key mosdk_morlia_app_id.
        val dot = server.requests().first { it.path == "/platform/config/addDot" }
        assertEquals(sdk.getValue("mosdk_morlia_app_id"), dot.params["appId"])
    }

    @Test
    fun gameUserInfoIsKeptAndListenersSeeTheNewValues() {
        GameDevice.start()
        val seen = mutableListOf<String?>()
        val listener = object : KGEventListener {
            override fun eventTriggered(aEvent: KGEvent?): Boolean {
                if (aEvent!!.name == "mosdk_evetnt_game_user_infor_has_been_setted_up") {
                    // The getters are read inside the event, so this shows the new values are
                    // already stored when listeners are told.
                    seen.addAll(listOf(sdk.getmGameServer(), sdk.getmGameRoleName(), sdk.getmGameRoleId()))
                }
                return false
            }
        }
        sdk.addListener(listener)
        sdk.submitGameUserInfor("server2", "Mage", "role2")
        // The listener is removed before the checks, so only the one submit above is recorded.
        sdk.removeListener(listener)
        assertEquals(listOf("server2", "Mage", "role2"), seen)
        assertEquals(listOf("server2", "Mage", "role2"), listOf(sdk.getmGameServer(), sdk.getmGameRoleName(), sdk.getmGameRoleId()))
    }

    @Test
    fun webFormsLoadTheirPageAndAnswerThePageScript() {
        val older = Robolectric.buildActivity(QWActivity::class.java).setup()
        val qw = Robolectric.buildActivity(QWActivity::class.java).setup().get()
        // The older screen closing later leaves the newer one as the SDK's screen.
        older.destroy()
        assertSame(qw, QWActivity.activity)
        val url = "https://localhost:8443/platform/help"
        val calls = mutableListOf<String?>()
        val listener = object : MOWlForm.Listener {
            override fun onCreate(aForm: MOWlForm) { calls.add("create") }
            override fun onBack(aForm: MOWlForm) { calls.add("back") }
            override fun onClose(aForm: MOWlForm) { calls.add("close") }
            override fun onMessage(aForm: MOWlForm, aMessage: String?) { calls.add(aMessage) }
            override fun onDestroy(aForm: MOWlForm) { calls.add("destroy") }
        }
        // A map without the flag makes the MOWlForm the current form. Its listener and URL come
        // from the arg.listener and arg.url keys.
        qw.state(MOWlForm::class.java, hashMapOf<String, Any?>("arg.listener" to listener, "arg.url" to url))
        val mo = qw.form as MOWlForm
        val moWeb = shadowOf(mo.findViewById<WebView>(R.id.mosdk_wv_wl))
        assertEquals(url, moWeb.lastLoadedUrl)
        // This plays the page reporting its title, and the toolbar title takes it.
        moWeb.webChromeClient.onReceivedTitle(mo.findViewById(R.id.mosdk_wv_wl), "Help")
        assertEquals("Help", mo.findViewById<TextView>(R.id.mosdk_tb_title).text.toString())
        // Back and close reach the listener as "back" and "close". The form stays, so the page
        // script can still call it below.
        mo.findViewById<View>(R.id.mosdk_id_back).performClick()
        mo.findViewById<View>(R.id.mosdk_id_close).performClick()
        // The object the page script sees under the name mosdk is the form itself.
        val moPage = moWeb.getJavascriptInterface("mosdk") as MOWlForm
        moPage.onMessage("paid")
        moPage.setTitle("Shop")
        // "create" comes from showing the form. "destroy" is missing because the form has not been
        // destroyed yet.
        assertEquals(listOf("create", "back", "close", "paid"), calls)
        assertEquals("Shop", mo.findViewById<TextView>(R.id.mosdk_tb_title).text.toString())

        // Without the flag this WlForm replaces the MOWlForm. With the flag, the next one goes on
        // top of it, so back later returns to this first one.
        qw.state(WlForm::class.java, hashMapOf<String, Any>("arg.url" to "$url?topic=a", "arg.closable" to true))
        qw.state(WlForm::class.java, hashMapOf<String, Any>("arg.url" to url, "arg.closable" to true), true)
        val wl = qw.form as WlForm
        val web = shadowOf(wl.findViewById<WebView>(R.id.wvWeb))
        assertEquals(url, web.lastLoadedUrl)
        val title = wl.findViewById<TextView>(R.id.mosdk_tv_title)
        web.webChromeClient.onReceivedTitle(wl.findViewById(R.id.wvWeb), "Help")
        assertEquals("Help", title.text.toString())
        // For WlForm too, the page script's mosdk object is the form itself.
        val page = web.getJavascriptInterface("mosdk") as WlForm
        assertSame(wl, page)
        page.setTitle("Events")
        page.load("$url?topic=b")
        // Hiding the close button makes it INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        page.showCloseButton(false)
        assertEquals("Events", title.text.toString())
        assertEquals("$url?topic=b", web.lastLoadedUrl)
        assertEquals(View.INVISIBLE, wl.findViewById<View>(R.id.mosdk_id_close).visibility)
        // A pushed form that cannot be built leaves no current form; back still shows the one below.
        qw.state(QYForm::class.java, true)
        // Back with no current form shows the form below, which is the second WlForm.
        qw.back()
        assertSame(wl, qw.form)
        // Back shows the form below; it has nothing to go back to, and closes the screen.
        wl.findViewById<View>(R.id.mosdk_id_back).performClick()
        val first = qw.form as WlForm
        assertEquals("$url?topic=a", shadowOf(first.findViewById<WebView>(R.id.wvWeb)).lastLoadedUrl)
        // The first WlForm has nothing below it, so its back button is hidden.
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.mosdk_id_back).visibility)
        first.findViewById<View>(R.id.mosdk_id_close).performClick()
        // Closing the last form finishes the SDK's screen.
        assertTrue(qw.isFinishing)
    }

    @Test
    fun permissionsAreRequestedOrExplainedFirstAndAGrantedOneIsNotAskedAgain() {
        val game = GameDevice.start()
        val manager = RTPermissionManager()
        val camera = Manifest.permission.CAMERA
        var cancelled = false
        val cancel = DialogInterface.OnClickListener { _, _ -> cancelled = true }
        // When no rationale is due, both permissions are requested together under the caller's
        // code 7.
        manager.requestMultiplyPermissions(arrayOf(camera, Manifest.permission.RECORD_AUDIO), game, 7, cancel)
        val asked = shadowOf(game).lastRequestedPermission
        assertEquals(7, asked.requestCode)
        assertArrayEquals(arrayOf(camera, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)

        // Refused once: the reason is shown first, and the player may cancel or go on.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        manager.requestMultiplyPermissions(arrayOf(camera), game, 8, cancel)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        GameDevice.idleUntil("the cancel") { cancelled }
        assertEquals(7, shadowOf(game).lastRequestedPermission.requestCode)
        manager.requestMultiplyPermissions(arrayOf(camera), game, 8, cancel)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        GameDevice.idleUntil("the request") { shadowOf(game).lastRequestedPermission.requestCode == 8 }

        // A single permission not granted is asked with its own code; a granted one is not asked.
        manager.requestPermission(camera, game)
        // A single permission that has not been granted is requested with the code 104, whatever
        // codes were used before.
        assertEquals(104, shadowOf(game).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        manager.requestPermission(Manifest.permission.RECORD_AUDIO, game)
        assertEquals(104, shadowOf(game).lastRequestedPermission.requestCode)
    }
}
