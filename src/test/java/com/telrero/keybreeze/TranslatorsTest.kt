/*
 * Runs the rep's translator list against BleDongle objects the test creates. It turns Bluetooth on
 * and creates one named dongle with Internet set. It then checks the row's SSID text and Wi-Fi
 * icon, renaming through the edit prompt, a second dongle appearing after refresh, and choosing a
 * network and password in the Wi-Fi dialog. Rows are found by their name label among the
 * RecyclerView's laid-out children, so each lookup is polled while the list updates.
 */
package com.telrero.keybreeze

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.telrero.keybreeze.ui.MainActivity
import com.telrero.keybreeze.ui.NetworkSelectView
import kotlinx.android.synthetic.main.translator_list_item.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TranslatorsTest : AppTest() {
    @Test
    fun listsRenamesRefreshesAndSetsTheWifiOfTranslators() {
        BleDongle.bluetoothOn()
        val lobby = BleDongle("AA:BB:CC:DD:EE:11", "MVP", name = "Lobby", ssid = "Office", internet = true)
        signIn("rep@telrero.test", "reppass")
        val main = start(MainActivity::class.java)
        val list = main.findViewById(R.id.listView) as RecyclerView
        // Searches only the rows the RecyclerView has laid out, and gives null until the list has
        // caught up.
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.nameLabel.text == name }
        waitUntil { row("Lobby") != null }
        assertEquals("Office", row("Lobby")!!.ssidLabel.text.toString())
        // The icon is compared by the resource it was created from. A dongle with Internet shows
        // the three-bar icon.
        assertEquals(R.drawable.ic_signal_wifi_3_bar, shadowOf(row("Lobby")!!.wifiButton.drawable).createdFromResId)

        row("Lobby")!!.editButton.performClick()
        val prompt = waitForDialog { "Enter the name for this MVP Smart Link" in it.texts() } as android.app.AlertDialog
        prompt.editTexts().single().setText("Front desk")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { row("Front desk") != null }
        // The new name is stored on the dongle itself, read here by key.
        assertEquals("Front desk", lobby["name"])

        // Created after the list is shown, so it appears only after refresh.
        val garage = BleDongle("AA:BB:CC:DD:EE:12", "MVP")
        main.findViewById(R.id.refreshButton).performClick()
        // Waits for both rows, so refreshing must keep the renamed one.
        waitUntil { row("New MVP Smart Link") != null && list.childCount == 2 }
        val newRow = row("New MVP Smart Link")!!
        assertEquals("Internet not configured", newRow.ssidLabel.text.toString())
        // With no network and no Internet, the row shows the off icon and "Internet not
        // configured".
        assertEquals(R.drawable.ic_signal_wifi_off, shadowOf(newRow.wifiButton.drawable).createdFromResId)

        newRow.wifiButton.performClick()
        // The Wi-Fi dialog is a support AlertDialog, found by the NetworkSelectView inside its
        // window.
        val wifi = waitForDialog { it is AlertDialog && it.window!!.decorView.all(NetworkSelectView::class.java).isNotEmpty() } as AlertDialog
        val select = wifi.window!!.decorView.all(NetworkSelectView::class.java).single()
        val networks = select.findViewById<RecyclerView>(R.id.ssidRecycler)
        // Two networks are expected, and the first one is picked.
        waitUntil { networks.childCount == 2 }
        networks.getChildAt(0).performClick()
        select.findViewById<TextView>(R.id.passwordText).text = "garage12"
        // Internet is set before confirming, so the row can show the chosen network once the
        // dongle reports back.
        garage.internet = true
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { newRow.ssidLabel.text == "Home" }
        // The SSID and the password are written joined by the unit separator character.
        assertEquals("Home\u001Fgarage12", garage.lastWrite)
        assertEquals(View.VISIBLE, list.visibility)
    }
}
