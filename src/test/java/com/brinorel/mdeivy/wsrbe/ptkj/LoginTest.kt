/*
 * Gives the account and login tests a player that drives the SDK's screens as a person would, then
 * tests login. PlayerTest keeps the started game and a listener that records event names, then
 * opens screens through game calls, reading forms by view id, typing, tapping and waiting on the
 * server's answers. List views are measured and laid out by hand so their rows exist to be
 * clicked. LoginTest covers name, token, guest, automatic and Google login, the stored-accounts
 * list with its limit of six, logout, and the messages for empty or wrong fields. startGame must
 * run before any helper that uses game.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinorel.mdeivy.wsrbe.GameTest
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.KGEvent
import com.brinorel.mdeivy.wsrbe.KGEventListener
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.example.GameActivity
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.ptkj.ui.AutomaticLoginFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ChangeUserForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * A player at the example game, with the platform stand-in: opens the SDK's screens by the game's
 * calls, types and taps as a person would, and waits for the server's answers.
 */
abstract class PlayerTest : GameTest() {
    /**
     * Set by startGame; the other helpers use it, so they fail if called before it.
     */
    lateinit var game: GameActivity
    /** Names of the SDK events, in order. */
    val events = mutableListOf<String>()

    fun startGame(): GameActivity {
        game = GameDevice.start()
        // Returns false so it never claims an event and other listeners still receive it.
        WSRBEU.shared().addListener(object : KGEventListener {
            override fun eventTriggered(aEvent: KGEvent?): Boolean {
                events.add(aEvent!!.name)
                return false
            }
        })
        return game
    }

    /** Runs a game call that opens the SDK's screen, and returns that screen. */
    fun open(call: (Activity) -> Unit): QWActivity {
        call(game)
        // The call must start a QWActivity; follow returns the activity it started.
        return GameDevice.follow() as QWActivity
    }

    fun until(what: String, done: () -> Boolean) = GameDevice.idleUntil(what, done = done)

    fun heard(what: String) = game.heard.any { it.startsWith(what) }

    /**
     * Looks only inside the screen's current form, so ids of a replaced form are no longer found.
     */
    fun <T : View> QWActivity.view(id: Int): T = form!!.findViewById(id)

    fun QWActivity.type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun QWActivity.tap(id: Int) {
        view<View>(id).performClick()
    }

    /** Asks for a code for the phone ("+86 ...") or e-mail and types the one the server sent. */
    fun QWActivity.code(phoneOrEmail: String) {
        tap(R.id.mosdk_send_phone_check_number_btn)
        // Waits until the server has issued a code for that phone or e-mail, then types the newest
        // one.
        until("the code for $phoneOrEmail") { server.lastCode(phoneOrEmail) != null }
        type(R.id.mosdk_et_phone_check_number, server.lastCode(phoneOrEmail)!!)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The message of the last alert shown, then forgets it. */
    fun alert(): String? {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return null
        val message = org.robolectric.Shadows.shadowOf(dialog).message?.toString()
        // Resetting keeps the next call from returning the same dialog's message again.
        ShadowAlertDialog.reset()
        return message
    }

    /**
     * Matches by path suffix, so "/login" counts every request ending in it.
     */
    fun calls(path: String) = server.requests().count { it.path.endsWith(path) }

    fun text(name: String): String = HWUtil.getLocalizedString(RuntimeEnvironment.getApplication(), name)

    /** An account a person made earlier, with the password "secret1". */
    fun account(name: String, phone: String = "", email: String = ""): String =
        server.addAccount(name, HWUtil.digest("secret1"), if (phone.isEmpty()) "" else "86", phone, email)

    /** Logs in on the login screen by name and password, and waits for the game to hear it. */
    fun logIn(name: String, password: String = "secret1"): QWActivity {
        // Any new heard line, success or failure, ends the wait below, so callers check which one
        // arrived.
        val heardBefore = game.heard.size
        val screen = open { WSRBEU.shared().login(it) }
        // When a stored account is shown instead of the name field, the list is opened and its
        // footer tapped to get the name and password fields.
        if (screen.view<View>(R.id.mosdk_et_user_bg).visibility != View.VISIBLE) {
            screen.tap(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
            footer(screen).performClick()
        }
        screen.type(R.id.mosdk_et_user, name)
        screen.type(R.id.mosdk_et_pwd, password)
        screen.tap(R.id.mosdk_id_login)
        until("the login of $name") { game.heard.size > heardBefore }
        return screen
    }

    /** The stored-accounts list as drawn: its account rows, then the footer. */
    fun rows(screen: QWActivity): ListView {
        val list = screen.view<ListView>(R.id.mosdk_login_form_logined_users_list_view)
        // Measuring and laying out at 2000 by 2000 pixels makes the ListView create a child view
        // for each row, so all rows and the footer can be reached by index.
        val exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 2000, 2000)
        return list
    }

    fun row(screen: QWActivity, index: Int, id: Int): View = rows(screen).getChildAt(index).findViewById(id)

    /**
     * The footer is the last child, after all account rows.
     */
    fun footer(screen: QWActivity): View =
        rows(screen).let { it.getChildAt(it.childCount - 1).findViewById(R.id.mosdk_login_form_logged_users_listview_footer_btn) }

    /** Plays as a guest, from the login screen. */
    fun guest() {
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_id_guest)
        until("the guest login") { heard("loginSuccess") }
    }

    /** The row at a position of the user centre's menu, as drawn. */
    fun menuRow(screen: QWActivity, position: Int): View {
        val menu = screen.view<RecyclerView>(R.id.haiwan_menu_recyclerView)
        // Laid out 10000 pixels tall so every menu row gets a view holder and
        // findViewHolderForAdapterPosition does not return null.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        menu.layout(0, 0, 1000, 10000)
        return menu.findViewHolderForAdapterPosition(position)!!.itemView
    }

    val plugin: Plugin get() = Plugin.instance()!!
}

class LoginTest : PlayerTest() {

    @Test
    fun nameAndPasswordLogInTheServersUserStoreItAndTellTheGame() {
        val uid = account("alice_01")
        startGame()
        val screen = logIn("alice_01")

        // The game hears the account name with the uid in brackets after initSuccess.
        assertEquals(listOf("initSuccess", "loginSuccess alice_01[$uid]"), game.heard)
        assertTrue(screen.isFinishing)
        val sdk = WSRBEU.shared()
        assertEquals(uid, sdk.getUser()!!.ID)
        assertTrue("event.platform.billing.userHasLogged" in events)
        assertEquals(uid, plugin.getUserAt(0)!!.ID)
        // The logged-in user is both first in the plugin's list and saved in the stored user list.
        assertTrue(Defaults.getUserList(RuntimeEnvironment.getApplication()).contains(uid))
        // Only the password digest, not the typed password, is sent to /login.
        assertEquals(HWUtil.digest("secret1"), server.requests().last { it.path.endsWith("/login") }.params["password"])
        until("the login statistics") { server.events().containsAll(listOf("login SDK", "login success")) }
    }

    @Test
    fun theStoredAccountLogsInByTokenAfterTheGameStartsAgain() {
        val uid = account("alice_01")
        startGame()
        logIn("alice_01")
        // Restarting the process and the SDK keeps the stored account, which the login screen then
        // shows.
        newProcess()
        WSRBEU.shared().ApplicationInit(RuntimeEnvironment.getApplication())
        startGame()

        val screen = open { WSRBEU.shared().login(it) }
        // The stored account is shown as its name, then "id:XS" and its uid, with no separator
        // before "id".
        assertEquals("alice_01id:XS$uid", screen.view<TextView>(R.id.mosdk_login_form_logined_user_item_account_textview).text)
        screen.tap(R.id.mosdk_id_login)
        until("the token login") { heard("loginSuccess") }

        assertEquals("loginSuccess alice_01[$uid]", game.heard.last())
        // The second login sent a token instead of a password.
        assertTrue(server.requests().last { it.path.endsWith("/login") }.params.containsKey("token"))
    }

    @Test
    fun theStoredAccountsListPicksDeletesAndAddsAnotherUpToTheLimit() {
        val bob = account("bob_0001")
        account("carol_001")
        startGame()
        logIn("bob_0001")
        logIn("carol_001")
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        // Accounts are listed newest first, so carol_001 is row 0 and bob_0001 row 1.
        assertEquals(3, rows(screen).childCount) // two accounts and the footer

        row(screen, 1, R.id.mosdk_login_form_logged_users_listview_cell_textview).performClick()
        assertEquals("bob_0001id:XS$bob", screen.view<TextView>(R.id.mosdk_login_form_logined_user_item_account_textview).text)
        // Picking a row shows that account in the header and hides the list.
        assertEquals(View.GONE, rows(screen).visibility)

        screen.tap(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        row(screen, 1, R.id.mosdk_login_form_logged_users_listview_cell_delete_user).performClick()
        // One account row and the footer remain after the delete.
        assertEquals(2, rows(screen).childCount)

        footer(screen).performClick()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.mosdk_et_user_bg).visibility)
        // The footer switches to the name field and hides the stored account header.
        assertEquals(View.GONE, screen.view<View>(R.id.mosdk_login_form_logined_user_bg).visibility)

        // With six accounts stored no other may be added.
        for (i in 2..6) plugin.addUser(screen, "9$i", "someone_$i", "t$i", false, false, true)
        // With the name field showing, the list opens from this field's own image view.
        screen.tap(R.id.mosdk_login_form_et_user_show_users_list_imageview)
        footer(screen).performClick()
        // Adding a seventh account is refused with the limit toast.
        assertEquals(text("mosdk_str_i_acc_num_limit"), toast())
    }

    @Test
    fun aPickedAccountComesFirstADeletedOneIsGoneAndTheHeaderLogsInThePickedOne() {
        val ids = listOf("ann_0001", "bob_0001", "cid_0001").map { account(it) }
        startGame()
        listOf("ann_0001", "bob_0001", "cid_0001").forEach { logIn(it) }
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        // Rows run cid, bob, ann, so row 2 is ann.
        row(screen, 2, R.id.mosdk_login_form_logged_users_listview_cell_textview).performClick() // ann
        screen.tap(R.id.mosdk_login_form_logined_user_show_users_list_imageview)
        // After picking ann the rows run ann, cid, bob, so row 1 is cid.
        row(screen, 1, R.id.mosdk_login_form_logged_users_listview_cell_delete_user).performClick() // cid

        assertEquals(listOf(ids[0], ids[1]), (0 until plugin.usersCount).map { plugin.getUserAt(it)!!.ID })
        val stored = org.json.JSONArray(Defaults.getUserList(RuntimeEnvironment.getApplication()))
        // The saved list keeps the same order as the plugin's list.
        assertEquals(listOf(ids[0], ids[1]), (0 until stored.length()).map { stored.getJSONObject(it).getString("id") })

        screen.tap(R.id.mosdk_login_form_logined_user_item_account_textview)
        // Five lines: initSuccess, three logins, then this token login.
        until("the token login") { game.heard.size == 5 }
        assertEquals("loginSuccess ann_0001[${ids[0]}]", game.heard.last())
    }

    @Test
    fun guestLoginMakesADeviceAccount() {
        startGame()
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_id_guest)
        until("the guest login") { heard("loginSuccess") }

        val user = WSRBEU.shared().getUser()!!
        assertTrue(user.isGuestAccount)
        assertEquals("loginSuccess guest_${user.ID}[${user.ID}]", game.heard.last())
        // The server made one account tied to a guest device, and its uid is the guest user's id.
        assertEquals(user.ID, server.accounts().single { it["guestDevice"]!!.isNotEmpty() }["uid"])
        until("the guest statistics") { "guestloginok" in server.events() }
    }

    @Test
    fun thePasswordShowsAndHidesAgain() {
        startGame()
        val screen = open { WSRBEU.shared().login(it) }
        val password = screen.view<EditText>(R.id.mosdk_et_pwd)
        // The password field starts hidden and returns to hidden after two taps on the eye icon.
        assertTrue(password.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
        screen.tap(R.id.mosdk_et_pwd_imge_pw_visibility)
        assertEquals(InputType.TYPE_CLASS_TEXT, password.inputType)
        screen.tap(R.id.mosdk_et_pwd_imge_pw_visibility)
        assertTrue(password.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0)
    }

    @Test
    fun closingTheLoginScreenCancelsTheLogin() {
        startGame()
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.hawai_form_right_close_button)

        // Closing the screen reports loginCancelled and leaves no user logged in.
        assertEquals("loginCancelled", game.heard.last())
        assertTrue(screen.isFinishing)
        assertNull(WSRBEU.shared().getUser())
    }

    @Test
    fun automaticLoginUsesTheLastAccountsToken() {
        val uid = account("alice_01")
        startGame()
        logIn("alice_01")
        val screen = open { WSRBEU.shared().automaticLogin(it) }
        assertTrue(screen.form is AutomaticLoginFrom)
        // Three lines: initSuccess, the first login and the automatic one.
        until("the automatic login") { game.heard.size == 3 }

        assertEquals("loginSuccess alice_01[$uid]", game.heard.last())
        assertTrue(server.requests().last { it.path.endsWith("/login") }.params.containsKey("token"))

        // Closed before its delay, the screen logs nobody in.
        open { WSRBEU.shared().automaticLogin(it) }.dismiss()
        val logins = calls("/login")
        // Waits 3.5 seconds of wall time; no further /login request and no new heard line follow.
        val end = System.currentTimeMillis() + 3500
        until("the delay to pass") { System.currentTimeMillis() > end }
        assertEquals(logins, calls("/login"))
        assertEquals(3, game.heard.size)
    }

    @Test
    fun automaticLoginWithoutAnAccountSignsInWithGoogleAndFallsBackToGuest() {
        startGame()
        val screen = open { WSRBEU.shared().automaticLogin(it) }
        // follow returns non-null once the sign-in screen has started.
        until("the Google sign-in screen") { GameDevice.follow() != null }
        // The sign-in result goes back to the SDK as the game's onActivityResult would forward it.
        WSRBEU.shared().onActivityResult(screen, 0x1234, Activity.RESULT_OK, Intent())
        until("the Google login") { heard("loginSuccess") }
        assertEquals("google", server.accounts().single()["thirdType"])
        assertTrue(WSRBEU.shared().getUser()!!.isGoogleAccount)

        // When Google sign-in fails the player plays as a guest.
        plugin.removeUser(WSRBEU.shared().getUser()!!.ID)
        // Sets a static field so the next sign-in fails with the given code.
        val failure = Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInApi").getDeclaredField("nextFailure")
        failure.isAccessible = true
        failure.setInt(null, 12500)
        val again = open { WSRBEU.shared().automaticLogin(it) }
        until("the Google sign-in screen") { GameDevice.follow() != null }
        WSRBEU.shared().onActivityResult(again, 0x1234, Activity.RESULT_OK, Intent())
        // Three lines: initSuccess, the Google login and the guest login.
        until("the guest login") { game.heard.size == 3 }
        assertTrue(WSRBEU.shared().getUser()!!.isGuestAccount)
    }

    @Test
    fun anExpiredTokenOpensTheLoginFormWithTheNameWhoseListStillWorks() {
        account("alice_01")
        startGame()
        logIn("alice_01")
        // The server forgets the login and the account is made again, so the stored token is
        // refused while the password still works.
        server.reset() // the server forgets the login
        account("alice_01")
        val screen = open { WSRBEU.shared().automaticLogin(it) }
        until("the refused token") { heard("loginFailure") }

        assertTrue(screen.form is ChangeUserForm)
        assertEquals(text("mosdk_str_e_1010"), toast())
        // The login form opens with the stored account's name already filled in.
        assertEquals("alice_01", screen.view<EditText>(R.id.mosdk_et_user).text.toString())
        screen.tap(R.id.mosdk_login_form_et_user_show_users_list_imageview)
        row(screen, 0, R.id.mosdk_login_form_logged_users_listview_cell_delete_user).performClick()
        // Deleting the only row empties the stored list, yet the typed name and password still log
        // in.
        assertEquals(0, plugin.usersCount)
        screen.type(R.id.mosdk_et_pwd, "secret1")
        screen.tap(R.id.mosdk_id_login)
        until("the login") { heard("loginSuccess alice_01") }
    }

    @Test
    fun logoutForgetsTheUser() {
        val uid = account("alice_01")
        startGame()
        val sdk = WSRBEU.shared()
        assertFalse(sdk.userHasLogged())
        logIn("alice_01")
        assertTrue(sdk.userHasLogged())

        sdk.logout(game)
        assertEquals("logoutSuccess $uid", game.heard.last())
        // After logout the game hears the uid, and the SDK has no user.
        assertFalse(sdk.userHasLogged())
        assertNull(sdk.getUser())
    }

    @Test
    fun anEmptyFieldOrAWrongPasswordShowsItsMessage() {
        account("alice_01")
        startGame()
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_id_login)
        assertEquals(text("mosdk_str_i_acc_empty"), toast())
        screen.type(R.id.mosdk_et_user, "alice_01")
        screen.tap(R.id.mosdk_id_login)
        assertEquals(text("mosdk_str_i_pwd_empty"), toast())
        // Empty fields are caught on the device, so no /login request was sent.
        assertEquals(0, calls("/login"))

        screen.type(R.id.mosdk_et_pwd, "wrong1")
        screen.tap(R.id.mosdk_id_login)
        until("the refusal") { heard("loginFailure") }
        assertEquals(text("mosdk_str_e_1003"), toast())
        // After the refusal the login button is enabled again and the screen stays open for
        // another try.
        assertTrue(screen.view<View>(R.id.mosdk_id_login).isEnabled)
        assertFalse(screen.isFinishing)
    }
}
