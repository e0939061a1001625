package com.telrero.keybreeze

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.PopupMenu
import com.google.firebase.database.FirebaseDatabase
import com.telrero.keybreeze.director.APIException
import com.telrero.keybreeze.director.APIResponse
import com.telrero.keybreeze.director.executeAsyncAndValidate
import com.telrero.keybreeze.extensions.allowLetsEncrypt
import com.telrero.keybreeze.extensions.SPP_UUID
import com.telrero.keybreeze.extensions.connectToSocket
import com.telrero.keybreeze.extensions.executeAsync
import com.telrero.keybreeze.extensions.getTintedDrawable
import com.telrero.keybreeze.extensions.json
import com.telrero.keybreeze.extensions.setTint
import com.telrero.keybreeze.model.FirebaseConnection
import com.telrero.keybreeze.ui.LoginActivity
import com.telrero.keybreeze.ui.errorAlert
import com.telrero.keybreeze.ui.prompt
import com.telrero.keybreeze.ui.promptForWifiInfo
import com.telrero.keybreeze.utils.Config
import com.telrero.keybreeze.utils.LetsEncrypt
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class HelpersTest : AppTest() {
    /**
     * Implements APIResponse so that executeAsyncAndValidate can read status and errors from the
     * parsed body.
     */
    class Reply(override val status: String, override val errors: List<String>?) : APIResponse

    interface Account {
        @POST("/app/account/login")
        fun login(@Body body: Map<String, String>): Call<Reply>

        @POST("/app/nowhere")
        fun nowhere(@Body body: Map<String, String>): Call<Reply>
    }

    /**
     * Replies are parsed into Reply by Moshi, and the base URL decides which server answers.
     */
    private fun account(url: String) = Retrofit.Builder().baseUrl(url)
        .addConverterFactory(MoshiConverterFactory.create()).build().create(Account::class.java)

    /**
     * Returns the exception the call throws. When the call does not throw, the AssertionError is
     * an Error rather than an Exception, so it escapes the catch and fails the test.
     */
    private fun failure(call: () -> Any): Exception = try {
        call()
        throw AssertionError("no failure")
    } catch (e: Exception) {
        e
    }

    @Test
    fun firebaseConnectionTellsItsListeners() {
        val seen = mutableListOf<Boolean>()
        val listener: (Boolean) -> Unit = { seen += it }
        FirebaseConnection.connectedChangedListeners += listener
        // Sets false and then true on the .info/connected reference; the listener must see both,
        // in that order.
        val connected = FirebaseDatabase.getInstance().getReference(".info/connected")
        connected.setValue(false)
        connected.setValue(true)
        // Removed before the assertions so that later tests no longer call it.
        FirebaseConnection.connectedChangedListeners -= listener
        assertEquals(listOf(false, true), seen)
        assertTrue(FirebaseConnection.isConnected)
    }

    @Test
    fun promptEnablesOkAfterAnEditAndRejectsOnCancelOrBack() {
        val activity = start(LoginActivity::class.java)
        var name: String? = null
        activity.prompt("Name?", value = "Old").success { name = it }
        val dialog = waitForDialog { "Name?" in it.texts() } as android.app.AlertDialog
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK starts disabled while the text equals the given value, stays disabled for empty text,
        // and is enabled for new text.
        assertFalse(ok.isEnabled)
        dialog.editTexts().single().setText("")
        assertFalse(ok.isEnabled)
        dialog.editTexts().single().setText("New")
        assertTrue(ok.isEnabled)
        ok.performClick()
        waitUntil { name == "New" }

        var rejections = 0
        activity.prompt("Back?").fail { rejections++ }
        // cancel() acts as the back key. Both this and the negative button reject the promise,
        // which is why two rejections are awaited.
        waitForDialog { "Back?" in it.texts() }.cancel()
        activity.prompt("Cancel?").fail { rejections++ }
        (waitForDialog { "Cancel?" in it.texts() } as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { rejections == 2 }
    }

    @Test
    fun wifiPromptNeedsAnSsidAndAPassphraseOfEight() {
        val activity = start(LoginActivity::class.java)
        var info: Pair<String, String>? = null
        activity.promptForWifiInfo("Home").success { info = it }
        val dialog = waitForDialog { it.texts().any { text -> text.startsWith("Enter the WiFi SSID") } } as android.app.AlertDialog
        // The first edit text is the SSID and the second is the passphrase.
        val (ssid, passphrase) = dialog.editTexts()
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Example: 7 characters keep OK disabled and 8 enable it; an empty SSID then disables it
        // again.
        passphrase.setText("1234567")
        assertFalse(ok.isEnabled)
        passphrase.setText("12345678")
        assertTrue(ok.isEnabled)
        ssid.setText("")
        assertFalse(ok.isEnabled)
        ssid.setText("Hotspot")
        ok.performClick()
        waitUntil { info == "Hotspot" to "12345678" }

        // errorAlert takes string resources, so the check looks for the resolved message text.
        activity.errorAlert(R.string.unable_to_set_name, R.string.device_setup)
        waitForDialog { "Unable to set the name of the Smart Link." in it.texts() }
    }

    @Test
    fun tintsMenusAndDrawables() {
        val activity = start(LoginActivity::class.java)
        val menu = PopupMenu(activity, View(activity)).menu
        activity.menuInflater.inflate(R.menu.menu, menu)
        menu.setTint(Color.RED)
        // Reads the tint colour from BitmapDrawable's internal fields mBitmapState and mTint.
        val tint = { drawable: Drawable -> ReflectionHelpers.getField<ColorStateList>(ReflectionHelpers.getField(drawable, "mBitmapState"), "mTint").defaultColor }
        // Expects three items in R.menu.menu, each tinted red.
        assertEquals(listOf(Color.RED, Color.RED, Color.RED), (0 until menu.size()).map { tint(menu.getItem(it).icon) })
        assertEquals(Color.BLUE, tint(activity.resources.getTintedDrawable(R.drawable.ic_error, Color.BLUE)))
    }

    @Test
    fun callsRejectOnHttpFailuresAndOnAnyStatusButSuccess() {
        val stand_in = account(Config.API_HOSTNAME)
        val rep = mapOf("email" to "rep@telrero.test", "password" to "reppass")
        // executeAsync fails only on HTTP errors, while executeAsyncAndValidate also rejects any
        // status other than success.
        assertEquals("success", stand_in.login(rep).executeAsync().get().status)
        assertEquals("success", stand_in.login(rep).executeAsyncAndValidate().get().status)
        // The 404 from the unknown route fails executeAsync with a message starting with the
        // status code.
        assertTrue(failure { stand_in.nowhere(rep).executeAsync().get() }.message!!.startsWith("Retrofit call failed: 404"))
        assertTrue(failure { stand_in.nowhere(rep).executeAsyncAndValidate().get() } is IOException)
        // Adding a pair with an existing key replaces the password, so the login fails and the
        // server's error becomes the APIException message after "Error: ".
        val wrong = failure { stand_in.login(rep + ("password" to "x")).executeAsyncAndValidate().get() }
        assertEquals("Error: Invalid email or password", (wrong as APIException).message)

        // The body has status pending and no errors; validation still rejects it, with the status
        // in the message.
        val other = MockWebServer().apply { enqueue(MockResponse().setBody("{\"status\":\"pending\"}")) }
        assertEquals("Error: pending", failure { account(other.url("/").toString()).login(rep).executeAsyncAndValidate().get() }.message)
        other.shutdown()
    }

    @Test
    fun smallHelpers() {
        // A later pair replaces an earlier one with the same key, so a=1 gives way to a=2.
        assertEquals("{\"a\":2}", json("a" to 1, "a" to 2).toString())
        val client = OkHttpClient.Builder().allowLetsEncrypt().build()
        // Compares the socket factories' classes, not the instances.
        assertEquals(LetsEncrypt.sslContext.socketFactory.javaClass, client.sslSocketFactory().javaClass)
        // The bundled root must be among the accepted issuers, alongside the platform's own.
        assertTrue(LetsEncrypt.trustManager.acceptedIssuers.any { it.subjectX500Principal.name.contains("CN=ISRG Root X1") })
        val device = BleDongle.adapter.getRemoteDevice("AA:BB:CC:DD:EE:21")
        // With the thread not interrupted, Robolectric's socket connects.
        assertTrue(device.connectToSocket().isConnected)
        // Robolectric's socket fails to connect while the thread is interrupted.
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        Thread.currentThread().interrupt()
        assertThrows(IOException::class.java) { device.connectToSocket() }
        // Clears the interrupt flag so that later code on this thread runs normally.
        Thread.interrupted()
        assertEquals("CLOSED", ReflectionHelpers.getField<Any>(shadowOf(socket), "state").toString())
    }
}
