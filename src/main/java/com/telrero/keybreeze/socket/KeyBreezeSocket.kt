package com.telrero.keybreeze.socket

import android.location.Location
import com.squareup.moshi.Moshi
import com.telrero.keybreeze.SavedState
import com.telrero.keybreeze.extensions.allowLetsEncrypt
import com.telrero.keybreeze.utils.Config
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app's socket to the server. Listener sets are added to and taken from with += and -=, as
 * FirebaseConnection keeps its listeners; they are called on the socket's thread.
 */
object KeyBreezeSocket {
    private val moshi = Moshi.Builder().build()
    private val client = OkHttpClient.Builder().allowLetsEncrypt().build()
    private var socket: WebSocket? = null

    var onConnectedChanged: Set<(Boolean) -> Unit> = setOf()
    var onDongleChanged: Set<(dongle: Dongle?, newSession: Boolean) -> Unit> = setOf()

    var connected = false
        private set(value) {
            field = value
            onConnectedChanged.forEach { it(value) }
        }

    /**
     * The user's dongle, as the server's last update gave it.
     */
    var dongle: Dongle? = null
        private set

    var vinNumber: String? = null
        set(value) {
            field = value
            value?.let { send(VINEvent(it)) }
        }

    /**
     * Opens the socket with the saved token, in place of any socket opened before.
     */
    fun connect() {
        socket?.cancel()
        val request = Request.Builder()
            .url(Config.SOCKET_URL)
            .header("Authorization", "Bearer ${SavedState.userJWTToken}")
            .build()
        socket = client.newWebSocket(request, listener)
    }

    fun setLocation(location: Location) = send(LocationEvent(location.latitude, location.longitude))

    private inline fun <reified T> send(event: T, webSocket: WebSocket? = socket) {
        webSocket?.send(moshi.adapter(T::class.java).toJson(event))
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
            // Sent on the socket that opened: connect() may not have stored it yet.
            send(VersionEvent(Config.APP_VERSION), webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val newDongle = moshi.adapter(AppUpdate::class.java).fromJson(text).dongles.firstOrNull()
            // A session has just begun when the dongle has one that it did not have before.
            val newSession = newDongle?.session != null && newDongle.session.id != dongle?.session?.id
            dongle = newDongle
            onDongleChanged.forEach { it(newDongle, newSession) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            disconnected(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = disconnected(webSocket)
    }

    private fun disconnected(webSocket: WebSocket) {
        if (webSocket == socket) {
            socket = null
            connected = false
        }
    }
}
