package com.telrero.keybreeze

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.telrero.keybreeze.ui.MainActivity
import com.telrero.keybreeze.ui.NetworkSelectView
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

class DongleTest : AppTest() {
    private lateinit var main: MainActivity
    private val localStatus get() = (main.findViewById(R.id.localStatusLabel) as TextView).text.toString()

    private fun startAgent() {
        signIn("agent@telrero.test", "agentpass")
        main = start(MainActivity::class.java)
    }

    private fun acceptNewPairing() {
        // This prompt text appears for a dongle with an empty account; a dongle holding another
        // account gets the wording without "new".
        val pairing = waitForDialog { "Do you want to pair with the new EZ Key Smart Link near you?" in it.texts() }
        (pairing as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The WiFi dialog is recognised by the NetworkSelectView it contains.
     */
    private fun wifiDialog(): AlertDialog =
        waitForDialog { it is AlertDialog && it.window!!.decorView.all(NetworkSelectView::class.java).isNotEmpty() } as AlertDialog

    /** Picks the dialog's typed-network tab and fills it in. */
    private fun typeNetwork(wifi: AlertDialog, ssid: String, password: String) {
        val select = wifi.window!!.decorView.all(NetworkSelectView::class.java).single()
        // Tab 1 is the one with typed SSID and password fields.
        select.findViewById<android.support.design.widget.TabLayout>(R.id.networkInputTypeTab).getTabAt(1)!!.select()
        select.findViewById<TextView>(R.id.ssidText).text = ssid
        select.findViewById<TextView>(R.id.passwordText).text = password
    }

    @Test
    fun pairsAnUnpairedDongleAndSetsItsWifiFromItsScan() {
        BleDongle.bluetoothOn()
        val dongle = BleDongle("AA:BB:CC:DD:EE:01", "CAR")
        startAgent()
        // The status shown before the pairing prompt appears.
        assertEquals("Connecting to the Smart Link…", localStatus)
        acceptNewPairing()

        val wifi = wifiDialog()
        // Accepting the pairing wrote the user's token into the dongle's account characteristic.
        assertEquals(SavedState.userJWTToken, dongle["account"])
        val join = wifi.getButton(DialogInterface.BUTTON_POSITIVE)
        val select = wifi.window!!.decorView.all(NetworkSelectView::class.java).single()
        val networks = select.findViewById<RecyclerView>(R.id.ssidRecycler)
        // The default scan text "Home\nOffice" gives two rows, and row index 1 picks Office.
        waitUntil { networks.childCount == 2 }
        networks.getChildAt(1).performClick()
        select.findViewById<TextView>(R.id.passwordText).text = "secret1"
        // Example: a seven-character password keeps Join disabled, and eight characters enable it.
        assertFalse(join.isEnabled)
        select.findViewById<TextView>(R.id.passwordText).text = "secret12"
        assertTrue(join.isEnabled)
        // Set before Join, so the connected characteristic reads true when the app checks it after
        // writing the WiFi.
        dongle.internet = true
        join.performClick()

        waitUntil { localStatus == "Smart Link connected" }
        // The written value joins the SSID and the password with the unit separator character
        // U+001F.
        assertEquals("Office\u001Fsecret12", dongle.lastWrite)
    }

    @Test
    fun connectsToItsOwnDongleAndResetsItsWifiFromSettings() {
        BleDongle.bluetoothOn()
        signIn("agent@telrero.test", "agentpass")
        // Created after sign-in so its account can hold this user's token, which makes it the
        // dongle already paired to this user.
        val dongle = BleDongle("AA:BB:CC:DD:EE:02", "CAR", account = SavedState.userJWTToken!!, ssid = "Home", internet = true)
        main = start(MainActivity::class.java)
        waitUntil { localStatus == "Smart Link connected" }

        main.bottomNav.findViewById<View>(R.id.action_settings).performClick()
        main.wifiButton.performClick()
        val wifi = wifiDialog()
        typeNetwork(wifi, "Hotspot", "hotspot1")
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the wifi characteristic reads the new SSID, then checks the full value
        // written.
        waitUntil { dongle["wifi"] == "Hotspot" }
        assertEquals("Hotspot\u001Fhotspot1", dongle.lastWrite)
    }

    @Test
    fun aDeclinedPairingLeavesTheDongleToSetUp() {
        BleDongle.bluetoothOn()
        val dongle = BleDongle("AA:BB:CC:DD:EE:03", "CAR", account = "someone else's token")
        startAgent()
        val pairing = waitForDialog { "Do you want to pair with the EZ Key Smart Link near you?" in it.texts() }
        (pairing as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining leaves the other user's token in place.
        waitUntil { localStatus == "Smart Link found: not set up" }
        assertEquals("someone else's token", dongle["account"])
    }

    @Test
    fun noDongleNearbyAfterTheScan() {
        BleDongle.bluetoothOn()
        startAgent()
        // Advances the main looper by 30 seconds so that the scan ends without finding a dongle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { localStatus == "No Smart Link nearby" }
    }

    @Test
    fun bluetoothOffAsksToTurnItOnAndRefusedShowsTheError() {
        startAgent()
        // Bluetooth is left off here, so starting the screen requests that it be enabled; that
        // request is found among the started activities and answered as cancelled.
        val request = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitForDialog { "Unable to reach the Smart Link." in it.texts() }
    }

    @Test
    fun aDongleThatFailsToConnectDoesNotHideAnother() {
        BleDongle.bluetoothOn()
        signIn("agent@telrero.test", "agentpass")
        // This dongle's service has a random UUID, so connecting to it fails while the next one
        // still connects.
        BleDongle("AA:BB:CC:DD:EE:04", "CAR", offersService = false)
        BleDongle("AA:BB:CC:DD:EE:05", "CAR", account = SavedState.userJWTToken!!, ssid = "Home", internet = true)
        main = start(MainActivity::class.java)
        waitUntil { localStatus == "Smart Link connected" }
        // The shown-dialogs list includes dismissed dialogs, so the error never appeared at all.
        assertTrue(ShadowDialog.getShownDialogs().none { "Unable to reach the Smart Link." in it.texts() })
    }

    @Test
    fun aFailedWifiWriteEndsTheSetupWithTheError() {
        BleDongle.bluetoothOn()
        val dongle = BleDongle("AA:BB:CC:DD:EE:06", "CAR", ssid = "Home")
        startAgent()
        acceptNewPairing()
        val wifi = wifiDialog()
        typeNetwork(wifi, "Office", "secret12")
        dongle.internet = true
        // Applies to the newest GATT connection, so the WiFi write that follows fails.
        dongle.failWrites()
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForDialog { "Unable to reach the Smart Link." in it.texts() }
    }
}
