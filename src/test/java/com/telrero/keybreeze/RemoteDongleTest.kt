/*
 * Exercises the agent's main screen for a remote dongle. Each test signs in as the agent and waits
 * for the "Waiting" status. It then changes state on the test server and polls the screen until
 * that state shows. The helpers read views by id. openChat takes the ChatActivity intent that
 * MainActivity started from Robolectric's record and starts it by hand, since Robolectric only
 * records started activities. The tests cover the car and battery header, the VIN prompt, location
 * reporting, chat rows and their colours, and how ended sessions and dropped sockets change the
 * screens.
 */
package com.telrero.keybreeze

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.telrero.keybreeze.socket.KeyBreezeSocket
import com.telrero.keybreeze.ui.ChatActivity
import com.telrero.keybreeze.ui.MainActivity
import kotlinx.android.synthetic.main.activity_chat.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RemoteDongleTest : AppTest() {
    private lateinit var main: MainActivity
    private fun view(id: Int) = main.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * This only works while the view's background is a plain ColorDrawable, and the voltage header
     * assertions rely on that.
     */
    private fun colorOf(view: View) = (view.background as ColorDrawable).color
    /**
     * Resolves a colour resource to its int value, so it can be compared with drawable colours and
     * text colours.
     */
    private fun color(id: Int) = ContextCompat.getColor(main, id)
    /**
     * Finds the open dialog by its prompt text and casts it to the framework AlertDialog, not the
     * support-library one.
     */
    private fun vinPrompt() = waitForDialog { "Enter the car's VIN number:" in it.texts() } as android.app.AlertDialog

    @Before
    fun startAgent() {
        signIn("agent@telrero.test", "agentpass")
        main = start(MainActivity::class.java)
        // Every test starts from this status, so later server-driven changes are not mixed up with
        // the first load.
        waitUntil { text(R.id.statusTitleLabel) == "Waiting" }
    }

    private fun openChat(): ChatActivity {
        var intent: Intent? = null
        waitUntil {
            // Each nextStartedActivity call removes one recorded intent and gives null when none
            // are left, which ends the sequence. Intents for other activities are used up and
            // dropped along the way.
            intent = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == ChatActivity::class.java.name }
            // Polled, because the chat intent may not be recorded yet when openChat is called.
            intent != null
        }
        return start(ChatActivity::class.java, intent)
    }

    @Test
    fun showsTheDongleOnTheServer() {
        // Waits until the server's account record shows app version 1.0, which the test treats as
        // the app having connected and reported in.
        waitUntil { server.account("agent@telrero.test").appVersion == "1.0" }
        assertEquals("2016 Toyota Corolla", text(R.id.carLabel))
        assertEquals("Battery 12.6 V", text(R.id.voltageLabel))
        // 12.6 V shows the success colour and 11.4 V the error colour, so the switch lies between
        // those two values.
        assertEquals(color(R.color.success), colorOf(view(R.id.voltageHeader)))
        // Chat and call buttons stay hidden until a session is active.
        assertTrue(!shown(R.id.chatButton) && !shown(R.id.callButton))
        server.setVoltage("D-100", 11.4)
        waitUntil { text(R.id.voltageLabel) == "Battery 11.4 V" }
        assertEquals(color(R.color.error), colorOf(view(R.id.voltageHeader)))

        server.startSession("D-100", "rep@telrero.test")
        waitUntil { text(R.id.statusTitleLabel) == "Session active" }
        assertTrue(shown(R.id.chatButton) && shown(R.id.callButton))
        openChat()

        // Losing the sockets hides the battery header and the car label, and the status shows
        // "Connecting".
        server.dropSockets()
        waitUntil { text(R.id.statusTitleLabel) == "Connecting" }
        assertTrue(!shown(R.id.voltageHeader) && !shown(R.id.carLabel))
    }

    @Test
    fun sendsTheVinFromThePromptOrTheVinButton() {
        // The prompt opens on its own once the agent is waiting. Cancelling it leaves the VIN
        // button as the way to reopen it.
        vinPrompt().cancel()
        view(R.id.vinButton).performClick()
        val prompt = vinPrompt()
        // Seventeen characters, the length of a VIN.
        prompt.editTexts().single().setText("1HGCM82633A004352")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { text(R.id.vinLabel) == "1HGCM82633A004352" }
        assertEquals("1HGCM82633A004352", server.dongle("D-100").vin)
        // Once the VIN is known, the button for entering it is hidden.
        assertTrue(!shown(R.id.vinButton))
    }

    @Test
    fun sendsTheLocation() {
        // Set on the socket object directly. The server record then holds the coordinates as a
        // latitude-to-longitude pair.
        KeyBreezeSocket.setLocation(Location("gps").apply { latitude = 52.37; longitude = 4.89 })
        waitUntil { server.dongle("D-100").location == 52.37 to 4.89 }
    }

    @Test
    fun chatsWithTheRepUntilTheSessionSucceeds() {
        server.startSession("D-100", "rep@telrero.test")
        val chat = openChat()
        waitUntil { chat.chatView.visibility == View.VISIBLE }
        server.addMessage("D-100", "On it", fromEmail = "rep@telrero.test")
        server.addMessage("D-100", "Car unreachable", level = "ERROR")
        chat.chatItemText.setText("Thanks!")
        chat.sendButton.performClick()
        // Two server messages plus the one sent make three rows. The test polls the row count
        // because the rows arrive separately.
        waitUntil { chat.messagesList.childCount == 3 }
        val rows = (0 until 3).map { chat.messagesList.getChildAt(it) as TextView }
        assertEquals(listOf("On it", "Car unreachable", "Thanks!"), rows.map { it.text.toString() })
        // Text colour follows the source: black for the rep's message, the error colour for the
        // ERROR-level message, and white for the agent's own message.
        assertEquals(listOf(color(R.color.black), color(R.color.error), color(R.color.white)), rows.map { it.currentTextColor })

        server.endSession("D-100", "success")
        waitUntil { chat.statusView.visibility == View.VISIBLE }
        assertEquals("Your car is ready", chat.statusTitleLabel.text.toString())
        // The status panel replaces the chat, which becomes GONE rather than just invisible.
        assertTrue(chat.chatView.visibility == View.GONE)
        chat.doneButton.performClick()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun failedOrCancelledSessionsShowAndALostSocketClosesTheChat() {
        // Each ending needs a fresh session and chat. close releases the chat before the next
        // round.
        for ((status, title) in listOf("failure" to "The session failed", "cancelled" to "The session was cancelled")) {
            server.startSession("D-100", "rep@telrero.test")
            val chat = openChat()
            server.endSession("D-100", status)
            waitUntil { chat.statusTitleLabel.text == title }
            close(chat)
        }
        server.startSession("D-100", "rep@telrero.test")
        val chat = openChat()
        // Without the sockets the chat cannot go on, so the activity finishes itself.
        server.dropSockets()
        waitUntil { chat.isFinishing }
    }
}
