/*
 * Drives the login screen through two flows and checks each field's error message, the error line
 * for failed calls and what ends up in SavedState. The first test stays on the tab the screen
 * opens with: an invite code, then a new password typed twice. The second selects tab 1 for email
 * and password. Each step sets text and clicks the single continue button. Steps that need a reply
 * are polled with waitUntil, because the outcome of a call shows up later.
 */
package com.telrero.keybreeze

import android.view.View
import android.widget.TextView
import com.telrero.keybreeze.ui.LoginActivity
import com.telrero.keybreeze.ui.MainActivity
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun activatesANewAccount() {
        val login = start(LoginActivity::class.java)
        // The assertion follows the click with no wait, so this error has to come from the
        // screen's own check of the address, not from a call.
        login.emailText.setText("invited@telrero")
        login.loginContinueButton.performClick()
        assertEquals("Enter a valid email address", login.emailWrapper.error)
        login.emailText.setText("invited@telrero.test")
        // Five digits, one short of the six the message asks for.
        login.passcodeText.setText("12345")
        login.loginContinueButton.performClick()
        assertEquals("The code must be 6 digits", login.passcodeWrapper.error)
        // This code passes the format check but is meant to be refused, so the wait below is for
        // the call error line, not for a field error.
        login.passcodeText.setText("654321")
        login.loginContinueButton.performClick()
        waitUntil { login.loginCallErrorText.visibility == View.VISIBLE }
        assertEquals("Error: Invalid code", login.loginCallErrorText.text.toString())

        // This is the accepted invite code. The new-password fields only become visible
        // afterwards, so the test waits for them before typing.
        login.passcodeText.setText("123456")
        login.loginContinueButton.performClick()
        waitUntil { login.newPasswordWrapper.visibility == View.VISIBLE }
        // Five characters, one under the stated minimum.
        login.newPasswordText.setText("short")
        login.loginContinueButton.performClick()
        assertEquals("Password must be at least 6 characters", login.newPasswordWrapper.error)
        login.newPasswordText.setText("welcome1")
        // The wrapper's editText is nullable, because a TextInputLayout may have no child yet;
        // hence the !!.
        login.passwordConfirmWrapper.editText!!.setText("welcome2")
        login.loginContinueButton.performClick()
        assertEquals("Passwords do not match", login.passwordConfirmWrapper.error)
        login.passwordConfirmWrapper.editText!!.setText("welcome1")
        login.loginContinueButton.performClick()
        // The activity finishing is the sign that the account was activated and its details saved.
        waitUntil { login.isFinishing }

        assertEquals("agent", SavedState.userRole)
        assertEquals("invited@telrero.test", SavedState.userEmail)
        assertEquals("Ivy Invited", SavedState.userName)
        // The invited account has no company, and the saved value is null, not an empty string.
        assertNull(SavedState.userCompany)
        // back in the app, the new agent's account has no dongle yet
        val main = start(MainActivity::class.java)
        waitUntil { (main.findViewById(R.id.statusTitleLabel) as TextView).text == "Set up your Smart Link" }
    }

    @Test
    fun signsInAndShowsTheServersErrorUnderTheForm() {
        val login = start(LoginActivity::class.java)
        // Tab 1 switches the form to password sign-in. The instructions text confirms the switch
        // before the fields are filled.
        login.loginTabLayout.getTabAt(1)!!.select()
        assertEquals("Sign in with your email and password.", login.login_instructions.text.toString())
        login.emailText.setText("agent@telrero.test")
        login.passwordText.setText("wrongpass")
        login.loginContinueButton.performClick()
        waitUntil { login.loginCallErrorText.visibility == View.VISIBLE }
        assertEquals("Error: Invalid email or password", login.loginCallErrorText.text.toString())

        login.passwordText.setText("agentpass")
        login.loginContinueButton.performClick()
        waitUntil { login.isFinishing }
        // The user id is saved as a string.
        assertEquals("2", SavedState.userId)
        assertEquals("Telrero Motors", SavedState.userCompany)
        assertEquals("555-0102", SavedState.userPhone)
        assertEquals(true, SavedState.isSignedIn())
    }
}
