/*
 * Checks what MainActivity does at start and on its settings pages. Signed-out users are sent to
 * LoginActivity. An agent gets the dongle status fragment and the program menu item, and a rep
 * gets the translator fragment and the translators item. The pages are children of mainViewFlipper
 * and are tracked by index: 0 is the first page, 1 settings, 2 the profile form, 3 the password
 * confirmation and 4 About. Back steps down through them and finally finishes the activity.
 */
package com.telrero.keybreeze

import android.app.Activity
import android.os.Build
import android.view.View
import com.telrero.keybreeze.ui.DongleStatusFragment
import com.telrero.keybreeze.ui.LoginActivity
import com.telrero.keybreeze.ui.MainActivity
import com.telrero.keybreeze.ui.TranslatorStatusFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    /**
     * Drains the recorded intents, so each call returns only the activities started since the
     * previous call.
     */
    private fun startedActivities(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    private fun signedIn(email: String, password: String): MainActivity {
        signIn(email, password)
        return start(MainActivity::class.java)
    }

    /**
     * Clicks the settings item's view inside the bottom navigation, which shows the settings page.
     */
    private fun MainActivity.openSettings() = bottomNav.findViewById<View>(R.id.action_settings).performClick()

    @Test
    fun signedOutTheAppOpensTheLogin() {
        val main = start(MainActivity::class.java)
        // With no saved sign-in, the login is the only activity started.
        assertEquals(listOf(LoginActivity::class.java.name), startedActivities(main))
    }

    @Test
    fun anAgentGetsTheDongleStatusAndTheProgramMenu() {
        val main = signedIn("agent@telrero.test", "agentpass")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.statusFragment) is DongleStatusFragment)
        assertNotNull(main.bottomNav.menu.findItem(R.id.action_program))
        // findItem gives null here, so the item is not in the menu at all for this role.
        assertNull(main.bottomNav.menu.findItem(R.id.action_translators))
    }

    @Test
    fun aRepGetsTheTranslatorsAndNoProgramMenu() {
        val main = signedIn("rep@telrero.test", "reppass")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.statusFragment) is TranslatorStatusFragment)
        assertNotNull(main.bottomNav.menu.findItem(R.id.action_translators))
        assertNull(main.bottomNav.menu.findItem(R.id.action_program))
    }

    @Test
    fun aboutShowsTheVersionOSAndDevice() {
        val main = signedIn("rep@telrero.test", "reppass")
        main.openSettings()
        main.aboutButton.performClick()
        // About is the fifth child of the flipper.
        assertEquals(main.mainViewFlipper.getChildAt(4), main.mainViewFlipper.currentView)
        // Version name, then version code in brackets.
        assertEquals("1.0 (1)", main.aboutAppText.text.toString())
        assertEquals("${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})", main.aboutOSText.text.toString())
        // Only the end is compared, ignoring case, so any text before the model still passes.
        assertTrue(main.aboutDeviceText.text.endsWith(Build.MODEL, ignoreCase = true))
    }

    @Test
    fun signOutGoesBackToTheLogin() {
        val main = signedIn("rep@telrero.test", "reppass")
        // Called once to drain the intents from sign-in and start, so the check below sees only
        // what sign-out starts.
        startedActivities(main)
        main.openSettings()
        main.signoutButton.performClick()
        assertEquals(false, SavedState.isSignedIn())
        assertEquals(listOf(LoginActivity::class.java.name), startedActivities(main))
    }

    @Test
    fun backStepsThroughTheSettingsPages() {
        val main = signedIn("rep@telrero.test", "reppass")
        val page = { main.mainViewFlipper.displayedChild }
        main.openSettings()
        main.profileButton.performClick()
        // Saving leads to the password confirmation page (3) before anything is sent.
        main.profileSaveButton.performClick()
        assertEquals(3, page())
        main.onBackPressed()
        assertEquals(2, page())
        main.onBackPressed()
        assertEquals(1, page())
        // About and then back returns to settings (1), not to the profile pages that were left
        // earlier.
        main.aboutButton.performClick()
        main.onBackPressed()
        assertEquals(1, page())
        main.onBackPressed()
        assertEquals(0, page())
        main.onBackPressed()
        // Back on page 0 finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun updatesTheProfileAfterTheCurrentPassword() {
        val main = signedIn("agent@telrero.test", "agentpass")
        main.openSettings()
        main.profileButton.performClick()
        assertEquals("Alex Agent", main.profileNameText.text.toString())
        main.profileNameText.setText("Alex Q. Agent")
        main.profileEmailText.setText("alex@telrero.test")
        main.profileSaveButton.performClick()
        // A wrong current password is refused, and the error shows only as a toast.
        main.profilePasswordConfirm.setText("wrongpass")
        main.profileConfirmButton.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error: Invalid password" }
        // After the refusal the form shows the old name again, so the edits have to be typed
        // again.
        assertEquals("Alex Agent", main.profileNameText.text.toString())

        main.profileNameText.setText("Alex Q. Agent")
        main.profileEmailText.setText("alex@telrero.test")
        main.profileSaveButton.performClick()
        main.profilePasswordConfirm.setText("agentpass")
        main.profileConfirmButton.performClick()
        // Polled on SavedState, which changes only once the update is accepted.
        waitUntil { SavedState.userName == "Alex Q. Agent" }
        assertEquals("alex@telrero.test", SavedState.userEmail)
        // The account is found under the new email, which shows the address change reached the
        // server.
        assertEquals("Alex Q. Agent", server.account("alex@telrero.test").name)
        // After success the flipper is back on the profile page (2).
        assertEquals(2, main.mainViewFlipper.displayedChild)
    }
}
