/*
 * These tests cover Google and Facebook sign-in, plugin start failures, sharing through the share
 * sheet, the Facebook view's rewards, the event screens and purchase app events. They drive the
 * example game and the SDK the way the system and the player would. next opens the next started
 * screen of a given type from the application's queue. forResult, startedForResult and answer find
 * screens started for a result and send their results back. requestFriends fills in and answers
 * the game request screen. restart makes the SDK look like a new process through
 * GameTest.newProcess, and the Facebook token is cleared after each test.
 */
package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.brinorel.mdeivy.wsrbe.activitymode.ActivityMode1
import com.brinorel.mdeivy.wsrbe.example.GameActivity
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.facebook.MOFacebookCache
import com.brinorel.mdeivy.wsrbe.facebook.Share
import com.brinorel.mdeivy.wsrbe.facebook.SnsViewForm
import com.brinorel.mdeivy.wsrbe.floatwindow.FloatActionController
import com.brinorel.mdeivy.wsrbe.ptkj.ui.AutomaticLoginFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ChangeUserForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.WlForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import com.facebook.AccessToken
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginHook
import com.facebook.share.widget.LocalGameRequestActivity
import com.google.android.gms.auth.api.signin.SignInHook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

class SocialTest : GameTest() {

    /** The Facebook stand-in keeps its token in memory across tests, as a process would. */
    @After
    fun signOutOfFacebook() = AccessToken.setCurrentAccessToken(null)

    private fun until(what: String, done: () -> Boolean) = GameDevice.idleUntil(what, done = done)

    /** Opens the next started screen of this type as the system would (earlier ones are skipped). */
    private fun <T : Activity> next(type: Class<T>): T {
        // Intents of other screen classes are taken off the queue and dropped. If the queue runs
        // out before a matching one appears, this raises an AssertionError.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: throw AssertionError("no ${type.simpleName} was started")
            // setup() takes the built activity through create, start and resume, so its form
            // exists when it is returned.
            if (intent.component?.className == type.name) return Robolectric.buildActivity(type, intent).setup().get()
        }
    }

    /** The game starts again, as a new process. */
    private fun restart(): GameActivity {
        // newProcess resets the singleton, and ApplicationInit does the Application's start. The
        // base class does that step with onCreate instead.
        newProcess()
        WSRBEU.shared().ApplicationInit(RuntimeEnvironment.getApplication())
        return GameDevice.start()
    }

    /**
     * This taps the game's button with that label, then opens the QWActivity it started.
     */
    private fun open(game: GameActivity, button: String): QWActivity {
        GameDevice.tap(game, button)
        return next(QWActivity::class.java)
    }

    private fun click(form: Dialog?, id: Int) = form!!.findViewById<View>(id).performClick()

    /** The next screen [activity] started for a result (Robolectric lists plain starts too), or null. */
    private fun forResult(activity: Activity): IntentForResult? {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            // Plain starts are recorded here with a negative request code. They are skipped, and
            // null is returned once the queue is empty.
            if (started.requestCode >= 0) return started
        }
    }

    /** Waits for the next screen [activity] starts for a result. */
    private fun startedForResult(activity: Activity): IntentForResult {
        var started: IntentForResult? = null
        // until takes only a condition, so the result is carried out through the started variable.
        until("a screen started for a result") { started = forResult(activity); started != null }
        return started!!
    }

    /** Answers the screen [activity] starts for a result, as the system would; returns its intent. */
    private fun answer(activity: Activity, result: Int = Activity.RESULT_OK): Intent {
        val started = startedForResult(activity)
        // The result goes back with an empty Intent as its data. The started intent is returned so
        // that callers can inspect it, as the share test does with the chooser.
        shadowOf(activity).receiveResult(started.intent, result, Intent())
        return started.intent
    }

    /** The game request screen the invite opened: the player enters [friends] and sends, or cancels (null). */
    private fun requestFriends(activity: Activity, friends: String?) {
        val started = startedForResult(activity)
        // The request screen is built from the intent the invite started. The first child of its
        // content view is the form, and that form holds exactly one text field.
        val request = Robolectric.buildActivity(LocalGameRequestActivity::class.java, started.intent).setup().get()
        val form = request.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until form.childCount).map { form.getChildAt(it) }.filterIsInstance<EditText>().single().setText(friends)
        // A null friends value leaves the field empty and taps Cancel. Otherwise the test taps
        // Send.
        GameDevice.tap(request, if (friends == null) "Cancel" else "Send")
        // The request screen's own result code and intent are handed back to the screen that
        // started it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(request).resultCode, shadowOf(request).resultIntent)
    }

    /**
     * This returns the parameters of the latest request to that path. If there is none, last
     * throws.
     */
    private fun sent(path: String) = server.requests().last { it.path == path }.params

    /**
     * This returns the latest callback whose text starts with "login", or null before there is
     * one.
     */
    private fun heardLogin(game: GameActivity) = game.heard.lastOrNull { it.startsWith("login") }

    /** Starts the game and logs in with an account of the platform's own (name and password). */
    private fun loggedIn(): GameActivity {
        // addAccount returns the account's uid, which the expected message shows in brackets after
        // the name.
        val uid = server.addAccount("player1", HWUtil.digest("secret1"), "", "", "")
        val game = GameDevice.start()
        val form = open(game, "Log in").form!!
        form.findViewById<EditText>(R.id.mosdk_et_user).setText("player1")
        form.findViewById<EditText>(R.id.mosdk_et_pwd).setText("secret1")
        click(form, R.id.mosdk_id_login)
        until("the login") { heardLogin(game) != null }
        // A login callback reads "loginSuccess", then the account name, then the uid in brackets.
        assertEquals("loginSuccess player1[$uid]", heardLogin(game))
        return game
    }

    /** Taps the view showing [text] on the form (or the row holding it). */
    private fun tap(form: Dialog?, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the
        // string, ignoring case. The first match is used.
        form!!.window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var view = found.firstOrNull() ?: throw AssertionError("no \"$text\" on the form")
        // A label usually has no click listener itself, so the test walks up through its parents
        // to the row that has one.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** Shows the float window (overlays allowed) and taps its item [title]. */
    private fun floatItem(game: GameActivity, title: String): QWActivity {
        // Overlays are allowed first, so the float window shows at once, without asking for the
        // permission.
        ShadowSettings.setCanDrawOverlays(true)
        GameDevice.tap(game, "Float window")
        val field = FloatActionController::class.java.getDeclaredField("mFloatLayout").apply { isAccessible = true }
        val menu = (field.get(FloatActionController.sharedInstance()) as View).findViewById<ViewGroup>(R.id.id_mosdk_floatwindow_menu)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.id_mosdk_floatwindow_item_tittle).text == title }.performClick()
        return next(QWActivity::class.java)
    }

    /**
     * This waits until the latest toast has exactly this text. An older toast with the same text
     * also satisfies it.
     */
    private fun toast(text: String) = until("the message \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** The page the next HNWLoaderActivity loads. */
    private fun webPage(): String? {
        // The first child of the loader screen's content view is its WebView.
        val web = next(HNWLoaderActivity::class.java).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        return shadowOf(web as WebView).lastLoadedUrl
    }

    @Test
    fun googleLoginFromTheLoginScreenLogsInOnThePlatform() {
        val game = GameDevice.start()
        val screen = open(game, "Log in")
        click(screen.form, R.id.mosdk_id_google_login_btn)
        // Answering with RESULT_OK ends the Google sign-in screen that the button started.
        answer(screen)
        until("the login") { heardLogin(game) != null }

        // The Google login created a single new account on the platform.
        val account = server.accounts().single()
        assertEquals("google", sent("/platform/phone/new/thirdlogin")["type"])
        // The Google id sent as thirdlibid matches the one the platform stored for the account.
        assertEquals(account["google"], sent("/platform/phone/new/thirdlogin")["thirdlibid"])
        assertEquals("loginSuccess ${account["account"]}[${account["uid"]}]", heardLogin(game))
        assertTrue(WSRBEU.shared().getUser()!!.isGoogleAccount)
        // After a successful login, the login screen finishes.
        assertTrue(screen.isFinishing)

        // Signed out, Google gives no player any more.
        val google = WSRBEU.shared().getAuth("auth.google")!!
        assertEquals(account["google"], google.authUserId())
        google.authLogout()
        until("the sign-out") { true }
        // After signing out, the id, token and email all read as empty strings.
        assertEquals(listOf("", "", ""), listOf(google.authUserId(), google.authUserToken(), google.authUserEmail()))
    }

    @Test
    fun automaticLoginSignsInWithGoogleWhenNoAccountIsSaved() {
        val game = GameDevice.start()
        val screen = open(game, "Automatic login")
        assertTrue(screen.form is AutomaticLoginFrom)
        // With no saved account, the automatic login form starts the Google sign-in directly, and
        // this answers it.
        answer(screen)
        until("the login") { heardLogin(game) != null }

        val account = server.accounts().single()
        assertEquals("google", sent("/platform/phone/new/thirdlogin")["type"])
        assertEquals("loginSuccess ${account["account"]}[${account["uid"]}]", heardLogin(game))
        // The platform also receives a googlelogin statistics event.
        assertTrue(server.events().contains("googlelogin"))
    }

    @Test
    fun facebookLoginIsInteractiveThenSilentWithTheCachedTokenUntilSignOut() {
        var game = GameDevice.start()
        var screen = open(game, "Log in")
        click(screen.form, R.id.mosdk_id_facebook_login_btn)
        answer(screen)
        until("the login") { heardLogin(game) != null }
        // The token the Facebook sign-in set is the one the SDK sent to the platform.
        val token = AccessToken.getCurrentAccessToken()!!
        assertEquals("facebook", sent("/platform/phone/new/thirdlogin")["type"])
        assertEquals(token.userId, sent("/platform/phone/new/thirdlogin")["thirdlibid"])
        assertEquals(token.token, sent("/platform/phone/new/thirdlogin")["accesstoken"])
        val account = server.accounts().single()
        assertEquals("loginSuccess ${account["account"]}[${account["uid"]}]", heardLogin(game))

        // The game starts again: the login screen signs in with the cached token, nothing shown.
        game = restart()
        screen = open(game, "Log in")
        until("the silent login") { heardLogin(game) != null }
        // The silent login started no screen for a result.
        assertNull(forResult(screen))
        assertEquals("loginSuccess ${account["account"]}[${account["uid"]}]", heardLogin(game))
        // The silent login reused the existing account instead of creating a second one.
        assertEquals(1, server.accounts().size)

        val facebook = WSRBEU.shared().getAuth("auth.facebook")!!
        facebook.authLogout()
        assertNull(AccessToken.getCurrentAccessToken())
        assertFalse(facebook.authLogined())
        // Signed out, the next Facebook login asks the player again.
        screen = open(game, "Log in")
        click(screen.form, R.id.mosdk_id_facebook_login_btn)
        answer(screen)
        // game is the instance from restart. Its callbacks are its own init, the silent login and
        // this new login, which makes three.
        until("the second login") { game.heard.size == 3 }
        val name = "loginSuccess ${account["account"]}[${account["uid"]}]"
        assertEquals(listOf("initSuccess", name, name), game.heard)
    }

    @Test
    fun signInFailuresAndCancelsEndInTheFormsOwnPaths() {
        val game = GameDevice.start()
        // Signing out of Google before a login screen has built its client is a failed sign-out.
        val google = WSRBEU.shared().getAuth("auth.google")!!
        val calls = mutableListOf<String>()
        // The proxy records the name of each listener method that is called, and returns null from
        // each.
        google.authListener = Proxy.newProxyInstance(KHAuthListener::class.java.classLoader,
            arrayOf(KHAuthListener::class.java)) { _, method, _ -> calls.add(method.name) } as KHAuthListener
        google.authLogout()
        assertEquals(listOf("authLogoutFailure"), calls)
        // Google signs in only from a FragmentActivity.
        google.authLogin(mapOf("arg.fragment.activity" to Robolectric.buildActivity(Activity::class.java).get()))
        assertEquals(listOf("authLogoutFailure", "authLoginFailure"), calls)

        val screen = open(game, "Log in")
        // The next Google sign-in fails without being cancelled, which counts as one gploginfail
        // event.
        SignInHook.failNext(cancelled = false)
        click(screen.form, R.id.mosdk_id_google_login_btn)
        answer(screen)
        LoginHook.failNext("no network")
        click(screen.form, R.id.mosdk_id_facebook_login_btn)
        answer(screen)
        click(screen.form, R.id.mosdk_id_facebook_login_btn)
        // Both the Facebook failure and this cancel are reported as fbloginfail.
        answer(screen, Activity.RESULT_CANCELED)
        until("the failure statistics") { server.events().count { it.endsWith("loginfail") } == 3 }
        // The events are sorted before the comparison, because they arrive asynchronously and in
        // no fixed order.
        assertEquals(listOf("fbloginfail", "fbloginfail", "gploginfail"), server.events().filter { it.endsWith("loginfail") }.sorted())
        // The failures leave the login screen on the ChangeUserForm, and no login is reported to
        // the game.
        assertTrue(screen.form is ChangeUserForm)
        assertNull(heardLogin(game))

        // From automatic login a failed (here cancelled) Google sign-in goes on as a guest.
        val auto = open(game, "Automatic login")
        SignInHook.failNext(cancelled = true)
        answer(auto)
        until("the guest login") { heardLogin(game) != null }
        // The guest account the platform created is tied to a device, so its guestDevice field is
        // not empty.
        assertTrue(server.accounts().single()["guestDevice"]!!.isNotEmpty())
        assertTrue(heardLogin(game)!!.startsWith("loginSuccess"))
    }

    @Test
    fun aPluginMissingARequiredConfigKeyFailsTheStart() {
        // Without the Google billing key, the start fails with code 100102, which names the Google
        // plugin.
        server.removeAppVar("mosdk_google_iab_public_key")
        assertEquals(listOf("initFailure MOError: 100102|Init plugin failed: com.brinorel.mdeivy.wsrbe.google.Plugin"),
            GameDevice.start().heard)
        // No Google auth is registered after that plugin fails.
        assertNull(WSRBEU.shared().getAuth("auth.google"))

        // A fresh install (a cached config keeps the keys it had) without a Facebook key.
        server.setAppVar("mosdk_google_iab_public_key", "d3NyYmUgZXhhbXBsZSBiaWxsaW5nIGtleQ==")
        server.removeAppVar("mosdk_facebook_invite_msg")
        // Clearing the mosdk preferences removes the cached config, so the start reads the
        // server's config without the Facebook key.
        RuntimeEnvironment.getApplication().getSharedPreferences("mosdk", 0).edit().clear().commit()
        assertEquals(listOf("initFailure MOError: 100102|Init plugin failed: com.brinorel.mdeivy.wsrbe.facebook.Plugin"),
            restart().heard)

        // With the Facebook share place taken by the game's own, the plugin fails, and so does a retry.
        server.setAppVar("mosdk_facebook_invite_msg", "Join me in the example game.")
        newProcess()
        WSRBEU.shared().ApplicationInit(RuntimeEnvironment.getApplication())
        // The game's own Facebook share is set before the start, so the Facebook plugin's init
        // fails.
        WSRBEU.shared().setShare(QDShareType.Facebook, Share())
        val game = GameDevice.start()
        assertEquals(listOf("initFailure MOError: 100102|Init plugin failed: com.brinorel.mdeivy.wsrbe.facebook.Plugin"), game.heard)
        // Calling the plugin's init again on the started game fails again.
        assertFalse(WSRBEU.shared().getPlugin("com.brinorel.mdeivy.wsrbe.facebook.Plugin")!!.pluginInit(game))
    }

    @Test
    fun shareThroughTheSdkOpensTheShareSheetWithTheGamesText() {
        val game = GameDevice.start()
        val post = Bundle()
        post.putString("title", "My score")
        post.putString("desc", "I reached level 9")
        post.putString("url", "https://example.invalid/game")
        WSRBEU.shared().share(game, QDShareType.Facebook, post)
        // The share starts a chooser for a result, and answer returns the chooser's intent.
        val sheet = answer(game)

        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        val send = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The text is the desc value, a line break, then the url value. The title becomes the
        // subject.
        assertEquals("I reached level 9\nhttps://example.invalid/game", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun facebookViewFromTheUserCentreClaimsTheLikeRewardOnce() {
        val game = loggedIn()
        tap(open(game, "User centre").form, "Events")
        val screen = next(QWActivity::class.java)
        val sns = screen.form as SnsViewForm
        // The activities are loaded asynchronously from /platform/facebook/activity.
        until("the Facebook activities") { sns.actData.isNotEmpty() }
        assertEquals(server.accounts().single()["uid"], sent("/platform/facebook/activity")["userId"])
        assertEquals(listOf("Like", "Share", "Invite", "Event"), sns.fbTab.map { it.text.toString() })
        // Each tab takes its quarter of the 298 dp header, the later ones overlapping by 5 dp.
        val tab = sns.fbTab[1].layoutParams as RelativeLayout.LayoutParams
        // Each tab's width plus its left margin equals 298 / 4 = 74.5 dp, converted to pixels for
        // this screen.
        assertEquals(HWUtil.dip2px(screen, 298f / 4), tab.width + tab.leftMargin)
        assertEquals(1, MOFacebookCache.getCache(screen, MOFacebookCache.KEY_RED))

        val like = sns.findViewById<ViewGroup>(R.id.mosdk_facebook_bottom_content).getChildAt(0)
        like.performClick()
        toast("Done!")
        // The second like gets the "already received" message. Both clicks still send a request to
        // the platform.
        like.performClick()
        toast("You have received the like reward already.")
        assertEquals(2, server.requests().count { it.path == "/platform/facebook/like" })

        // Shown again after a form above it closes, the view has its four tabs once.
        screen.state(WlForm::class.java, hashMapOf<String, Any>("arg.url" to "https://localhost:8443/platform/help"), true)
        screen.back()
        assertEquals(listOf("Like", "Share", "Invite", "Event"), sns.fbTab.map { it.text.toString() })
    }

    @Test
    fun facebookViewFromTheFloatWindowSharesInvitesAndOpensTheEvent() {
        val game = loggedIn()
        // The role id submitted here is sent as the share's gameUserId.
        WSRBEU.shared().submitGameUserInfor("server1", "Hero", "role1")
        val screen = floatItem(game, "Facebook")
        val sns = screen.form as SnsViewForm
        until("the Facebook activities") { sns.actData.isNotEmpty() }

        sns.fbTab[1].performClick()
        sns.findViewById<ViewGroup>(R.id.mosdk_facebook_bottom_content).getChildAt(0).performClick()
        // This answers the screen that the share tab's item started.
        answer(screen)
        until("the share report") { server.requests().any { it.path == "/platform/facebook/share" } }
        assertEquals("role1", sent("/platform/facebook/share")["gameUserId"])
        toast("Done!")

        sns.fbTab[2].performClick()
        // The invite tab's first child holds three views. Progress starts at "0 / 30".
        assertEquals(3, (sns.contentTab[2]!!.getChildAt(0) as ViewGroup).childCount)
        assertEquals("0 / 30", sns.findViewById<TextView>(R.id.mosdk_facebook_progressBar_text).text)
        sns.contentTab[2]!!.findViewById<View>(R.id.mosdk_facebook_invite_detail_button).performClick()
        requestFriends(screen, null)
        // A cancelled request shows "Cancelled." and sends nothing, so only the second request
        // reaches the platform.
        toast("Cancelled.")
        sns.contentTab[2]!!.findViewById<View>(R.id.mosdk_facebook_invite_detail_button).performClick()
        requestFriends(screen, "1001, 1002")
        until("the invite report") { server.requests().any { it.path == "/platform/facebook/invite" } }
        assertEquals(1, server.requests().count { it.path == "/platform/facebook/invite" })
        // The friends typed as "1001, 1002" are sent as "1001,1002".
        assertEquals("1001,1002", sent("/platform/facebook/invite")["to"])
        assertEquals(7, MOFacebookCache.getCache(screen, MOFacebookCache.KEY_RED))
        val again = floatItem(game, "Facebook").form as SnsViewForm
        until("the Facebook activities again") { again.actData.isNotEmpty() }
        again.fbTab[2].performClick()
        // A view opened afresh shows the two invited friends in its progress.
        assertEquals("2 / 30", again.findViewById<TextView>(R.id.mosdk_facebook_progressBar_text).text)

        // The first view still works after the second one was opened.
        sns.fbTab[3].performClick()
        sns.findViewById<ViewGroup>(R.id.mosdk_facebook_bottom_content).getChildAt(0).performClick()
        // The Event tab's item loads the model 1 help page in a loader screen, and the reward
        // request below carries activity id 6.
        assertEquals("https://localhost:8443/platform/help?topic=model1", webPage())
        until("the reward request") { server.requests().any { it.path == "/platform/activity/commonacitvity" } }
        assertEquals("6", sent("/platform/activity/commonacitvity")["activityId"])
    }

    @Test
    fun eventScreensShowTheirEventSendTheRewardRequestAndOpenTheLink() {
        val game = loggedIn()
        val screen = floatItem(game, "Events")
        val event = screen.form as ActivityMode1
        val image = event.findViewById<ImageView>(R.id.id_mosdk_activity_mode1_content_image_view)
        until("the event image") { image.drawable != null }
        val details = event.findViewById<View>(R.id.id_mosdk_activity_mode1_decription_view)
        // The button toggles the description, so the third tap shows it again for the close button
        // below.
        click(event, R.id.id_mosdk_activity_mode1_show_description_btn)
        assertEquals(View.VISIBLE, details.visibility)
        click(event, R.id.id_mosdk_activity_mode1_show_description_btn)
        assertEquals(View.GONE, details.visibility)
        click(event, R.id.id_mosdk_activity_mode1_show_description_btn)
        click(event, R.id.id_mosdk_activity_mode1_close_descripyion_btn)
        assertEquals(View.GONE, details.visibility)
        click(event, R.id.id_mosdk_activity_mode1_goto_activity_btn)
        // Going to the event opens its link, and a reward request carries activity id 5.
        assertEquals("https://localhost:8443/platform/help?topic=events", webPage())
        until("the reward request") { server.requests().any { it.path == "/platform/activity/commonacitvity" } }
        assertEquals("5", sent("/platform/activity/commonacitvity")["activityId"])

        // Model 2 on the same screen: title, image, go, close.
        val args = hashMapOf<String, Any>(DLActivityDialog.ARG_Activity_type to DLActivityDialog.Activity_type_model2,
            DLActivityDialog.ARG_AGAMEUSER to TQGameUser("role 1&x=2", "server1", "en"))
        // The flag puts the model 2 form on top, so the back below returns to ActivityMode1.
        screen.state(DLActivityDialog::class.java, args, true)
        val model2 = screen.form as DLActivityDialog
        assertEquals("Weekend event", model2.findViewById<TextView>(R.id.mosdk_id_activity_model2_title).text)
        val picture = model2.findViewById<ImageView>(R.id.mosdk_id_activity_model2_content_imageview)
        until("the model 2 image") { picture.drawable != null }
        click(model2, R.id.mosdk_id_activity_model2_go_btn)
        assertEquals("https://localhost:8443/platform/help?topic=model2", webPage())
        // The wait is on activity id 7, because the last request to this path is still the earlier
        // one with id 5.
        until("the reward request") { sent("/platform/activity/commonacitvity")["activityId"] == "7" }
        // The role id, including its space and ampersand, arrives at the platform unchanged.
        assertEquals("role 1&x=2", sent("/platform/activity/commonacitvity")["gameUserId"])
        click(model2, R.id.mosdk_id_activity_model2_close_btn)
        assertFalse(model2.isShowing)

        screen.back()
        click(screen.form, R.id.id_mosdk_activity_close_activity_btn)
        assertTrue(screen.isFinishing)
        // After the screen closes, the float window is not expanded.
        assertFalse(WSRBEU.shared().floatWindowExpaned(screen))
    }

    @Test
    fun aPaidPurchaseIsLoggedAsAFacebookAppEvent() {
        val game = loggedIn()
        // The SDK activated Facebook app events for the game's Application.
        assertSame(RuntimeEnvironment.getApplication(), AppEventsLogger.getActivatedApps().last())
        val logged = AppEventsLogger.getLoggedPurchases().size
        // Paying is turned off in the finally block, because the payment setting is kept in a
        // static field of the billing client and would otherwise stay on for later tests.
        PlayStore.pays(true)
        try {
            GameDevice.tap(game, "Store")
            until("the products") { game.products.isNotEmpty() }
            game.buy(0)
            until("the purchase") { game.heard.any { it.startsWith("buyProduct") } }
        } finally {
            PlayStore.pays(false)
        }
        val purchase = AppEventsLogger.getLoggedPurchases().drop(logged).single()
        // The logged amount matches the product's getFloatP() value within 1e-6, and the currency
        // matches the product's currency code.
        assertEquals(game.products[0]!!.getFloatP().toDouble(), purchase.amount.toDouble(), 1e-6)
        assertEquals(game.products[0]!!.currencyCode, purchase.currency.currencyCode)
    }
}
