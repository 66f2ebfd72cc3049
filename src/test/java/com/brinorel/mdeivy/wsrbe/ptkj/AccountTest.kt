/*
 * Tests the user centre through a logged-in PlayerTest, reaching its menu, the float window item
 * and the corner logo. Menu rows are taken by adapter position after laying out the RecyclerView,
 * and each tap is checked by the form the screen switches to, a toast, or the next started
 * activity. The phone and e-mail change flows type values and server-sent codes into the forms,
 * waiting for each server answer before the next step.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brinorel.mdeivy.wsrbe.BOLogoPlace
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.TQGameUser
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.floatwindow.FloatActionController
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ChangeUserForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.GetChangeSureForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.GetCheckCodeForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.MenuForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ModifyChangeFrom
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class AccountTest : PlayerTest() {

    /**
     * Pops the next started activity off the application's queue, so each call sees only the
     * screen started since the last one.
     */
    private fun startedScreen(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.shortClassName

    @Test
    fun theUserCentreShowsTheUserAndOpensEachRow() {
        // account returns the new user's id, shown in the header after the fixed "XS" prefix.
        val uid = account("alice_01")
        startGame()
        logIn("alice_01")
        val screen = open { WSRBEU.shared().presentUserCenter(it) }
        assertTrue(screen.form is MenuForm)
        val header = menuRow(screen, 0).findViewById<TextView>(R.id.haiwan_cell_user_account_textview)
        // The header row shows the account name and id, e.g. "Welcome, alice_01\nid:XS" followed
        // by the uid.
        assertEquals("Welcome, alice_01\nid:XS$uid", header.text)

        menuRow(screen, 1).performClick() // modify password
        assertTrue(screen.form is GetCheckCodeForm)
        // Back returns to the menu form, so the next row tap works on the menu again.
        screen.tap(R.id.mosdk_id_back)
        menuRow(screen, 2).performClick() // bind phone: a platform account has its own password
        assertEquals(text("mosdk_platform_str_account_manager_unbale_to_bind_account_message"), toast())
        menuRow(screen, 4).performClick() // help chat
        // Help chat and FAQ rows both open the same support screen activity.
        assertEquals("net.aihelp.ui.SupportScreenActivity", startedScreen())
        menuRow(screen, 5).performClick() // FAQ
        assertEquals("net.aihelp.ui.SupportScreenActivity", startedScreen())
        menuRow(screen, 6).performClick() // Facebook
        // This row opens a new QWActivity showing the SnsViewForm.
        assertEquals("SnsViewForm", (GameDevice.follow() as QWActivity).form!!.javaClass.simpleName)
        menuRow(screen, 7).performClick() // change user
        assertTrue(screen.form is ChangeUserForm)
        screen.tap(R.id.mosdk_id_back)
        menuRow(screen, 8).performClick() // close
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theFloatWindowsAccountItemOpensTheUserCentre() {
        account("alice_01")
        startGame()
        logIn("alice_01")
        // Without overlay permission the float window would not be shown, so none of its views
        // could be searched.
        ShadowSettings.setCanDrawOverlays(true)
        WSRBEU.shared().presentFloatWindow(game, TQGameUser("role1", "server1", "en"))
        // The float window's layout is a private field, read by reflection to reach its views.
        val field = FloatActionController::class.java.getDeclaredField("mFloatLayout")
        field.isAccessible = true
        // Lists a view and all its descendants depth first.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
        // Exactly one text view reads "Account"; its parent is the clickable menu item.
        val item = all(field.get(FloatActionController.sharedInstance()) as View).single { (it as? TextView)?.text == "Account" }
        (item.parent as View).performClick() // the menu's user centre item

        assertTrue((GameDevice.follow() as QWActivity).form is MenuForm)
    }

    @Test
    fun theUserCentreLogoSitsAtTheCornerGivenAndOpensTheUserCentre() {
        account("alice_01")
        startGame()
        logIn("alice_01")
        val sdk = WSRBEU.shared()
        // The logo is placed twice; only one logo view remains and it sits at the second corner,
        // right and bottom.
        sdk.showUserCenterLogo(game, BOLogoPlace.LEFT_UPPER)
        sdk.showUserCenterLogo(game, BOLogoPlace.RIGHT_LOWER)
        val root = game.window.decorView as ViewGroup
        // Logos are found among the decor view's direct children by their tag.
        val logos = (0 until root.childCount).map { root.getChildAt(it) }.filter { it.tag == "mosdk.uc.logo" }

        assertEquals(Gravity.RIGHT or Gravity.BOTTOM, (logos.single().layoutParams as FrameLayout.LayoutParams).gravity)
        logos.single().performClick()
        assertTrue((GameDevice.follow() as QWActivity).form is MenuForm)
    }

    /** The text colours of the phone and e-mail tabs: blue for the form's mode, black otherwise. */
    private fun tabs(screen: QWActivity) =
        listOf(R.id.haiwan_bind_form_phone_menu, R.id.haiwan_bind_form_email_menu).map {
            // A tab counts as blue only when its text colour equals the blue title colour; any
            // other colour counts as black.
            if (screen.view<Button>(it).currentTextColor == ContextCompat.getColor(screen, R.color.haiwan_title_blue_color)) "blue" else "black"
        }

    /** The user centre of a logged-in account, with the change rows (4 phone, 5 e-mail). */
    private fun changeRows(name: String): QWActivity {
        // logIn needs startGame to have run first, since it opens the login screen from game.
        logIn(name)
        return open { WSRBEU.shared().presentUserCenter(it) }
    }

    /** jack_0001's form to change his bound phone, opened from the user centre. */
    private fun oldPhoneForm(): QWActivity {
        server.setAppVar("mosdk_v_t_activty_enable", "N")
        // The account gets country code 86 because a phone is given, so codes for it are looked up
        // as "+86 13800000006".
        account("jack_0001", phone = "13800000006")
        startGame()
        val screen = changeRows("jack_0001")
        // Row 4 opens the phone change form.
        menuRow(screen, 4).performClick()
        return screen
    }

    @Test
    fun theBoundPhoneChangesAfterTheCodesOfTheOldAndTheNewPhone() {
        val screen = oldPhoneForm()
        // The form starts in phone mode, so the phone tab is blue.
        assertEquals(listOf("blue", "black"), tabs(screen))
        screen.type(R.id.mosdk_et_account, "jack_0001")
        screen.type(R.id.mosdk_et_phone_number, "13800000006")
        screen.code("+86 13800000006")
        screen.tap(R.id.mosdk_id_join)
        until("the new phone form") { screen.form is GetChangeSureForm }
        assertEquals(listOf("blue", "black"), tabs(screen))

        // Back on the old phone's form, a new code can be asked for and counts down again.
        screen.tap(R.id.mosdk_id_back)
        val again = screen.view<Button>(R.id.mosdk_send_phone_check_number_btn)
        again.performClick()
        until("a second code") { calls("sendOldPhoneCode") == 2 }
        // Waits until the resend button's countdown shows 29.
        until("the countdown") { again.text.contains("29") }
        screen.type(R.id.mosdk_et_phone_check_number, server.lastCode("+86 13800000006")!!)
        screen.tap(R.id.mosdk_id_join)
        until("the new phone form") { screen.form is GetChangeSureForm }

        screen.type(R.id.mosdk_et_phone_number, "13900000007")
        val send = screen.view<Button>(R.id.mosdk_send_phone_check_number_btn)
        send.performClick()
        // The send button is disabled as soon as it is tapped, before the server answers.
        assertFalse(send.isEnabled)
        until("the new phone's code") { server.lastCode("+86 13900000007") != null }
        screen.type(R.id.mosdk_et_phone_check_number, server.lastCode("+86 13900000007")!!)
        screen.tap(R.id.mosdk_id_join)
        until("the change") { screen.isFinishing }

        // The server's only account now has the new phone bound.
        assertEquals("13900000007", server.accounts().single()["phone"])
        // alert reads and forgets the last alert, which says success.
        assertEquals("success", alert())
    }

    @Test
    fun theBoundEmailChangesAfterTheOldEmailsCode() {
        server.setAppVar("mosdk_v_t_activty_enable", "N")
        account("kate_0001", email = "kate@example.com")
        startGame()
        val screen = changeRows("kate_0001")
        menuRow(screen, 5).performClick()
        // Row 5 opens the same form in e-mail mode, so the e-mail tab is blue.
        assertEquals(listOf("black", "blue"), tabs(screen))
        screen.type(R.id.mosdk_et_account, "kate_0001")
        screen.type(R.id.mosdk_et_email, "kate@example.com")
        screen.code("kate@example.com")
        screen.tap(R.id.mosdk_id_join)
        until("the new e-mail form") { screen.form is ModifyChangeFrom }

        // The new e-mail is typed twice into the repeat pair before submitting.
        screen.type(R.id.mosdk_pw_account, "kate@example.org")
        screen.type(R.id.mosdk_pw_account_repeat, "kate@example.org")
        screen.tap(R.id.mosdk_reset_password_btn)
        until("the change") { screen.isFinishing }

        assertEquals("kate@example.org", server.accounts().single()["email"])
    }

    @Test
    fun aChangeFormClosedBeforeTheCodeIsSentStartsNoCountdown() {
        val screen = oldPhoneForm()
        val form = screen.form!!
        screen.type(R.id.mosdk_et_account, "jack_0001")
        screen.type(R.id.mosdk_et_phone_number, "13800000006")
        // The code request is sent and the form closed before the server answers.
        screen.tap(R.id.mosdk_send_phone_check_number_btn)
        screen.tap(R.id.hawai_form_right_close_button)
        // The success toast shows the answer arrived after the form closed.
        until("the code") { toast() == text("mosdk_str_findpassword_form_get_verification_succdess_des") }

        // mTimer is private; null means the late answer started no countdown on the closed form.
        val timer = form.javaClass.getDeclaredField("mTimer")
        timer.isAccessible = true
        assertNull(timer.get(form))
    }
}
