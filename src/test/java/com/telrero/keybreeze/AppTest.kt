/*
 * Base class for the app's Robolectric tests. One StandInServer per process starts lazily on the
 * port of the configured API address. Before each test, that server's data, the saved state and
 * the device managers' streams are reset. Activities started through start are remembered so
 * closeActivities can tear them down in reverse order. waitUntil drives the main looper in small
 * steps while background threads run, and the dialog and view helpers build on it to find what is
 * on screen.
 */
package com.telrero.keybreeze

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.telrero.keybreeze.device.LocalDeviceManager
import com.telrero.keybreeze.device.LocalDongleManager
import com.telrero.keybreeze.device.LocalTranslatorManager
import com.telrero.keybreeze.device.Result
import com.telrero.keybreeze.socket.KeyBreezeSocket
import com.telrero.keybreeze.ui.LoginActivity
import com.telrero.keybreeze.utils.Config
import java.net.URL
import java.time.Duration
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServer

/**
 * Starts each test as a freshly installed app: the stand-in server with its data file, no one
 * signed in, the location permission granted as its user would grant it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * lazy creates one server for all test classes in the process; startFresh only resets its
         * data.
         */
        val server by lazy { StandInServer().apply { start(URL(Config.API_HOSTNAME).port) } }
    }

    private val controllers = mutableListOf<ActivityController<*>>()
    val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startFresh() {
        server.reset()
        SavedState.clear()
        // Pushes idle values into the device managers' streams so that no dongle state carries
        // over from an earlier test.
        LocalDeviceManager.connected.onNext(false)
        LocalDongleManager.status.onNext(Result.Ok(LocalDongleManager.Status.NOT_CONNECTED))
        LocalTranslatorManager.devices.onNext(Result.Ok(emptyList()))
        // Waits for the socket to report disconnected before the test begins.
        waitUntil { !KeyBreezeSocket.connected }
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun closeActivities() {
        // Reversed so that the newest activity is destroyed first.
        controllers.reversed().forEach { it.pause().stop().destroy() }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /**
     * Throws if the activity was not started through start.
     */
    fun close(activity: Activity) = controllers.first { it.get() == activity }.also { controllers -= it }.pause().stop().destroy()

    /** Runs the main thread's work until the condition holds, while other threads do theirs. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        // For example, seconds = 10 sets a deadline 10000 ms ahead; each round advances the looper
        // by 10 ms and then sleeps 10 ms of real time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            // The condition is checked before the deadline, so it can still pass on the final
            // round.
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            Thread.sleep(10)
        }
    }

    fun signIn(email: String, password: String) {
        val login = start(LoginActivity::class.java)
        login.loginTabLayout.getTabAt(1)!!.select()
        login.emailText.setText(email)
        login.passwordText.setText(password)
        login.loginContinueButton.performClick()
        // The login activity finishing is taken as the sign-in having completed.
        waitUntil { login.isFinishing }
    }

    /** The newest dialog on the screen that meets the condition. */
    fun waitForDialog(condition: (Dialog) -> Boolean): Dialog {
        var dialog: Dialog? = null
        waitUntil {
            // The shown-dialogs list also holds dismissed dialogs, hence the isShowing check;
            // lastOrNull picks the newest match.
            dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && condition(it) }
            dialog != null
        }
        return dialog!!
    }

    /**
     * Walks the tree depth first, parent before children, and counts the receiver itself if it is
     * of the type.
     */
    fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else listOf()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } } ?: listOf())

    fun Dialog.editTexts() = window!!.decorView.all(EditText::class.java)

    fun Dialog.texts() = window!!.decorView.all(TextView::class.java).map { it.text.toString() }
}
