/*
 * Robolectric tests that drive the SDK's account screens against a test server, covering
 * registration by phone or e-mail, the quick account name, the area-code picker, binding a guest
 * account, finding a password by phone or e-mail, and rejected input. Each test calls startGame,
 * opens a screen through WSRBEU.shared(), types into fields and taps buttons, then waits with
 * until for the game's callbacks or the UI to settle. Afterwards it checks the server's accounts,
 * requests and events, the game's heard messages and toasts. The helpers registerForm and
 * findPassword assert the form type before returning, so a wrong screen fails at the helper rather
 * than at a later field lookup.
 */
package com.brinorel.mdeivy.wsrbe.ptkj

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.brinorel.mdeivy.wsrbe.HWUtil
import com.brinorel.mdeivy.wsrbe.R
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ptkj.ui.BindFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.GetCheckCodeForm
import com.brinorel.mdeivy.wsrbe.ptkj.ui.ModifyPasswordFrom
import com.brinorel.mdeivy.wsrbe.ptkj.ui.RegisterForm
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class RegisterTest : PlayerTest() {

    /**
     * Reaches the register form through the login screen by tapping the join id there; the same id
     * later submits the register form itself.
     */
    private fun registerForm(): QWActivity {
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_id_join)
        assertTrue(screen.form is RegisterForm)
        return screen
    }

    /**
     * Fills the name and both password fields; repeat defaults to password, so a matching pair is
     * the normal case and a test passes a second value only to check a mismatch.
     */
    private fun QWActivity.fill(name: String, password: String, repeat: String = password) {
        type(R.id.mosdk_et_user, name)
        type(R.id.mosdk_et_pwd1, password)
        type(R.id.mosdk_et_pwd2, repeat)
    }

    @Test
    fun registeringByPhoneSendsACodeCountsDownChecksItAndLogsIn() {
        server.setAppVar("mosdk_phone_check_code_count_down", "2")
        startGame()
        val screen = registerForm()
        screen.fill("dave_0001", "secret1")
        screen.type(R.id.mosdk_et_phone_number, "13800000001")
        val send = screen.view<Button>(R.id.mosdk_send_phone_check_number_btn)
        val shown = mutableListOf<String>()
        // Records every label the send button shows, in order, so the test can check that a
        // countdown label came before the button's title.
        send.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { shown.add(s.toString()) }
        })
        send.performClick()
        // The button stays disabled while counting down and comes back enabled once the countdown
        // ends.
        assertFalse(send.isEnabled)
        until("the end of the countdown from 2 s") { send.isEnabled }
        val app = RuntimeEnvironment.getApplication()
        val counting = shown.indexOf(HWUtil.getLocalizedString(app, "mosdk_str_join_form_form_btn_enter_s", 1))
        assertTrue(counting >= 0 && shown.indexOf(text("mosdk_str_join_form_send_phone_check_number_btn_title")) > counting)

        // The server keys codes by area code, a space and the number; !! fails the test if no code
        // was sent.
        screen.type(R.id.mosdk_et_phone_check_number, server.lastCode("+86 13800000001")!!)
        screen.tap(R.id.mosdk_id_join)
        until("the registration") { heard("loginSuccess") }
        val account = server.accounts().single()
        // The stored area code has no plus sign, and the stored password is HWUtil.digest of the
        // typed one, not the plain text.
        assertEquals(listOf("dave_0001", "86", "13800000001", HWUtil.digest("secret1")),
            listOf(account["account"], account["areaCode"], account["phone"], account["password"]))
        // The login message is the account name followed by the server's uid in brackets.
        assertEquals("loginSuccess dave_0001[${account["uid"]}]", game.heard.last())
        assertEquals(account["uid"], plugin.getUserAt(0)!!.ID)
        // The statistics event arrives after the login callback, so it gets its own wait.
        until("the statistics") { "joinok" in server.events() }
    }

    @Test
    fun registeringByEmailLogsIn() {
        startGame()
        val screen = registerForm()
        // Switches to the e-mail tab before filling; this path types no verification code.
        screen.tap(R.id.haiwan_bind_form_email_menu)
        screen.fill("emma_0001", "secret1")
        screen.type(R.id.mosdk_et_email, "emma@example.com")
        screen.tap(R.id.mosdk_id_join)
        until("the registration") { heard("loginSuccess") }

        val account = server.accounts().single()
        assertEquals(listOf("emma_0001", "emma@example.com"), listOf(account["account"], account["email"]))
        assertEquals("loginSuccess emma_0001[${account["uid"]}]", game.heard.last())
    }

    @Test
    fun theQuickAccountButtonFillsAFreeName() {
        startGame()
        val screen = registerForm()
        screen.tap(R.id.mosdk_get_quick_account)
        val name = screen.view<EditText>(R.id.mosdk_et_user)
        // The name is filled asynchronously, so the test waits until the field is non-empty before
        // validating it.
        until("the quick account") { name.text.isNotEmpty() }
        assertTrue(HWUtil.validUser(name.text.toString()))
        // Exactly one /randomAccount request came from one tap.
        assertEquals(1, calls("/randomAccount"))
    }

    @Test
    fun theAreaCodePickerSetsTheCodeTheRequestsSend() {
        startGame()
        val screen = registerForm()
        val area = screen.view<Button>(R.id.mosdk_bind_form_phone_code_btn)
        assertEquals("+86", area.text)
        area.performClick()
        // The picker is the most recent AlertDialog; item 3 reads "Korea(+82)" and choosing it
        // sets the button to "+82".
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Korea(+82)", picker.items[3])
        picker.clickOnItem(3)
        assertEquals("+82", area.text)

        screen.fill("dave_0001", "secret1")
        screen.type(R.id.mosdk_et_phone_number, "1012345678")
        // Requesting a code sends the picked area code without its plus, so "+82" becomes "82".
        screen.code("+82 1012345678")
        assertEquals("82", server.requests().last().params["areaCode"])
    }

    @Test
    fun aGuestBindsAPhoneAndThenShowsAsBound() {
        startGame()
        guest()
        val screen = open { WSRBEU.shared().presentUserCenter(it) }
        menuRow(screen, 2).performClick() // bind phone
        assertTrue(screen.form is BindFrom)
        screen.fill("fred_0001", "secret1")
        screen.type(R.id.mosdk_et_phone_number, "13800000004")
        screen.code("+86 13800000004")
        screen.tap(R.id.mosdk_id_join)
        until("the bind") { heard("bindSuccess") }

        assertEquals("bindSuccess fred_0001", game.heard.last())
        val account = server.accounts().single()
        assertEquals(listOf("fred_0001", "13800000004"), listOf(account["account"], account["phone"]))
        // After binding, the current user counts as bound.
        assertTrue(WSRBEU.shared().getUser()!!.isThirdAccountBounded)
        // The same menu row no longer opens the bind form; it only shows the unable-to-bind toast.
        menuRow(screen, 2).performClick()
        assertEquals(text("mosdk_platform_str_account_manager_unbale_to_bind_account_message"), toast())
    }

    @Test
    fun aGuestBindsAnEmail() {
        startGame()
        guest()
        val screen = open { WSRBEU.shared().presentUserCenter(it) }
        menuRow(screen, 3).performClick() // bind e-mail
        screen.fill("gina_0001", "secret1")
        screen.type(R.id.mosdk_et_email, "gina@example.com")
        screen.tap(R.id.mosdk_id_join)
        until("the bind") { heard("bindSuccess") }

        assertEquals("bindSuccess gina_0001", game.heard.last())
        assertEquals("gina@example.com", server.accounts().single()["email"])
        // The plugin's first user now carries the bound account name.
        assertEquals("gina_0001", plugin.getUserAt(0)!!.bindAccount)
    }

    /** Opens find password from the login screen of a stored account. */
    private fun findPassword(name: String): QWActivity {
        // The account is logged in once before the login screen is opened.
        logIn(name)
        val screen = open { WSRBEU.shared().login(it) }
        screen.tap(R.id.mosdk_id_find_password_btn)
        assertTrue(screen.form is GetCheckCodeForm)
        // Only the account is filled here; the caller supplies the phone or e-mail and the code.
        screen.type(R.id.mosdk_et_account, name)
        return screen
    }

    /**
     * Types the new password and its repeat, then taps reset without waiting, so callers wait for
     * the result themselves.
     */
    private fun QWActivity.newPassword(password: String, repeat: String = password) {
        type(R.id.mosdk_pw_account, password)
        type(R.id.mosdk_pw_account_repeat, repeat)
        tap(R.id.mosdk_reset_password_btn)
    }

    @Test
    fun aPasswordFoundByPhoneLogsIn() {
        // The account is created on the server before the game starts, and its uid is kept for the
        // final check.
        val uid = account("hank_0001", phone = "13800000005")
        startGame()
        val screen = findPassword("hank_0001")
        screen.type(R.id.mosdk_et_phone_number, "13800000005")
        screen.code("+86 13800000005")
        screen.tap(R.id.mosdk_id_join)
        until("the password form") { screen.form is ModifyPasswordFrom }
        screen.newPassword("secret2")
        // Waits until the game has heard three messages; the next line checks that the last one is
        // the new login.
        until("the login") { game.heard.size == 3 }

        assertEquals("loginSuccess hank_0001[$uid]", game.heard.last())
        // The server's password is replaced by the digest of the new one.
        assertEquals(HWUtil.digest("secret2"), server.accounts().single()["password"])
        assertEquals(text("mosdk_str_reset_password_form_form_tip_for_reset_password_success"), toast())
    }

    @Test
    fun aPasswordFoundByEmailLogsIn() {
        val uid = account("iris_0001", email = "iris@example.com")
        startGame()
        val screen = findPassword("iris_0001")
        screen.tap(R.id.haiwan_bind_form_email_menu)
        screen.type(R.id.mosdk_et_email, "iris@example.com")
        screen.code("iris@example.com")
        screen.tap(R.id.mosdk_id_join)
        until("the password form") { screen.form is ModifyPasswordFrom }
        screen.newPassword("secret2")
        until("the login") { game.heard.size == 3 }

        assertEquals("loginSuccess iris_0001[$uid]", game.heard.last())
        assertEquals(HWUtil.digest("secret2"), server.accounts().single()["password"])
    }

    @Test
    fun anEmptyOrMismatchedRepeatPasswordShowsItsMessageAndSendsNothing() {
        account("hank_0001", phone = "13800000005")
        startGame()
        val screen = findPassword("hank_0001")
        screen.type(R.id.mosdk_et_phone_number, "13800000005")
        screen.code("+86 13800000005")
        screen.tap(R.id.mosdk_id_join)
        until("the password form") { screen.form is ModifyPasswordFrom }

        // An empty repeat gives its own message and moves focus to the repeat field.
        screen.newPassword("secret2", "")
        assertEquals(text("mosdk_str_i_pwd2_empty"), toast())
        assertTrue(screen.view<EditText>(R.id.mosdk_pw_account_repeat).hasFocus())
        screen.newPassword("secret2", "secret3")
        assertEquals(text("mosdk_str_i_pwd2_n_match"), toast())
        // Neither rejected attempt reached /resetPassword.
        assertEquals(0, calls("/resetPassword"))
    }

    @Test
    fun aWrongCodeFromTheServerShowsItsMessageAndTheButtonComesBack() {
        startGame()
        val screen = registerForm()
        screen.fill("dave_0001", "secret1")
        screen.type(R.id.mosdk_et_phone_number, "13800000001")
        screen.code("+86 13800000001")
        // Picks a code that differs from the one sent: "000000", or "111111" if the server
        // happened to send "000000".
        screen.type(R.id.mosdk_et_phone_check_number, "000000".takeIf { it != server.lastCode("+86 13800000001") } ?: "111111")
        val join = screen.view<View>(R.id.mosdk_id_join)
        join.performClick()
        // Join stays disabled while the check is in flight and is enabled again once the refusal
        // arrives.
        assertFalse(join.isEnabled)
        until("the refusal") { join.isEnabled }

        // The alert shows the server's own message, while the toast shows the localized text for
        // error 1007.
        assertEquals("Wrong verification code", alert())
        assertEquals(text("mosdk_str_e_1007"), toast())
        // The refused code stops the flow before any /newRegister request, so no account exists.
        assertEquals(0, calls("/newRegister"))
        assertTrue(server.accounts().isEmpty())
    }
}
