// Stand-in for the company's server, which can't be had here: the REST paths of
// director/RestAPI.kt and the app socket, over okhttp's mockwebserver. Accounts and dongles come
// from stubs/server/accounts.json; codes, passwords and tokens are checked for real, and VIN,
// location and sessions change its state. The methods below the REST and socket parts play the
// rest of the system for tests and the start example: the dongle's voltage, a rep's session and
// its chat (written to the Firebase stand-in), and a dropped socket.
package stubs.server

import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val dataFile: File = File("stubs/server/accounts.json")) : Dispatcher() {
    class Account(json: JSONObject) {
        val id = json.getInt("id")
        var email: String = json.getString("email")
        var code: String? = json.optString("code", null)
        var password: String? = json.optString("password", null)
        val role: String = json.getString("role")
        var name: String = json.getString("name")
        var phone: String? = json.optString("phone", null)
        val company: String? = json.optString("company", null)
        @Volatile var appVersion: String? = null
    }

    class Dongle(json: JSONObject) {
        val id: String = json.getString("id")
        var owner: String = json.getString("owner")
        var vin: String? = json.optString("vin", null)
        val car: JSONObject? = json.optJSONObject("car")
        var voltage: Double? = if (json.has("voltage")) json.getDouble("voltage") else null
        var session: JSONObject? = null
        var location: Pair<Double, Double>? = null
    }

    private val server = MockWebServer().apply { setDispatcher(this@StandInServer) }
    private val tokens = mutableMapOf<String, Account>()
    private val sockets = mutableMapOf<WebSocket, Account>()
    private var sessionCount = 0
    lateinit var accounts: List<Account>
        private set
    lateinit var dongles: List<Dongle>
        private set

    init {
        reset()
    }

    fun start(port: Int) = server.start(port)

    /** Back to the data file's accounts and dongles, with no tokens, sockets or sessions. */
    @Synchronized
    fun reset() {
        dropSockets()
        val data = JSONObject(dataFile.readText())
        accounts = data.getJSONArray("accounts").objects().map { Account(it) }
        dongles = data.getJSONArray("dongles").objects().map { Dongle(it) }
        tokens.clear()
    }

    fun account(email: String) = synchronized(this) { accounts.first { it.email == email } }

    fun dongle(id: String) = synchronized(this) { dongles.first { it.id == id } }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        if (request.path == "/app/socket") return openSocket(request)
        val body = JSONObject(request.body.readUtf8())
        val reply = try {
            when (request.path) {
                "/app/account/verify" -> success().also { invited(body) }
                "/app/account/activate" -> activate(body)
                "/app/account/login" -> login(body)
                "/app/account/update/profile" -> updateProfile(body)
                else -> return MockResponse().setResponseCode(404)
            }
        } catch (refused: Refused) {
            JSONObject().put("status", "error").put("errors", JSONArray().put(refused.message))
        }
        MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private class Refused(message: String) : Exception(message)

    private fun refuse(message: String): Nothing = throw Refused(message)

    private fun invited(body: JSONObject): Account {
        val account = accounts.firstOrNull { it.email == body.getString("email") } ?: refuse("Unknown email")
        if (account.code == null) refuse("This account is already active")
        if (account.code != body.getString("token")) refuse("Invalid code")
        return account
    }

    private fun activate(body: JSONObject): JSONObject {
        val account = invited(body)
        val password = body.getString("password")
        if (password.length < 6) refuse("The password must be at least 6 characters")
        account.password = password
        account.code = null
        return success()
    }

    private fun signedIn(body: JSONObject, refusal: String) =
        accounts.firstOrNull { it.email == body.getString("email") && it.password == body.getString("password") } ?: refuse(refusal)

    private fun login(body: JSONObject): JSONObject {
        val account = signedIn(body, "Invalid email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return success().put("id", account.id.toString()).put("role", account.role).put("token", token)
            .put("name", account.name).put("phone", account.phone).put("company", account.company)
    }

    private fun updateProfile(body: JSONObject): JSONObject {
        val account = signedIn(body, "Invalid password")
        body.optString("email_update", null)?.let { email ->
            if (accounts.any { it.email == email }) refuse("That email is taken")
            dongles.filter { it.owner == account.email }.forEach { it.owner = email }
            account.email = email
        }
        body.optString("name_update", null)?.let { account.name = it }
        body.optString("phone_update", null)?.let { account.phone = it }
        body.optString("password_update", null)?.let { account.password = it }
        return success()
    }

    private fun success() = JSONObject().put("status", "success")

    private fun openSocket(request: RecordedRequest): MockResponse {
        val account = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@StandInServer) {
                    sockets[webSocket] = account
                    webSocket.send(update(account))
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(this@StandInServer) { onEvent(account, JSONObject(text)) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                synchronized(this@StandInServer) { sockets.remove(webSocket) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@StandInServer) { sockets.remove(webSocket) }
            }
        })
    }

    /** The app's version when its socket opens; a VIN or location changes the account's dongle. */
    private fun onEvent(account: Account, event: JSONObject) {
        val dongle = dongles.firstOrNull { it.owner == account.email }
        when (event.getString("event")) {
            "version" -> account.appVersion = event.getString("version")
            "vin" -> dongle?.apply { vin = event.getString("vin") }?.let { changed(it) }
            "location" -> dongle?.apply { location = event.getDouble("latitude") to event.getDouble("longitude") }?.let { changed(it) }
        }
    }

    /** An AppUpdate, as the app reads it: the account's dongles with their sessions. */
    private fun update(account: Account) = JSONObject().put("event", "update").put("dongles", JSONArray(
        dongles.filter { it.owner == account.email }.map { dongle ->
            JSONObject().put("id", dongle.id).put("vin", dongle.vin).put("car", dongle.car)
                .put("voltage", dongle.voltage).put("low_voltage", lowVoltage(dongle)).put("session", dongle.session)
        })).toString()

    private fun lowVoltage(dongle: Dongle) = dongle.voltage?.let { it < LOW_VOLTAGE } ?: false

    private fun changed(dongle: Dongle) =
        sockets.filterValues { it.email == dongle.owner }.forEach { (socket, account) -> socket.send(update(account)) }

    @Synchronized
    fun setVoltage(dongleId: String, voltage: Double) {
        val dongle = dongle(dongleId)
        dongle.voltage = voltage
        changed(dongle)
    }

    /** A rep takes the dongle's car: the session goes to the Firebase path with status "active". */
    @Synchronized
    fun startSession(dongleId: String, repEmail: String): String {
        val dongle = dongle(dongleId)
        val rep = account(repEmail)
        val id = "S-${++sessionCount}"
        val path = "sessions/$id"
        FirebaseDatabase.getInstance().getReference(path).setValue(mapOf(
            "session_id" to id, "vin" to dongle.vin, "status" to "active", "voltage" to dongle.voltage,
            "low_voltage" to lowVoltage(dongle), "car" to dongle.car?.let { car -> car.keys().asSequence().associateWith { car.get(it) } }
        ))
        dongle.session = JSONObject().put("id", id).put("active", true).put("dongle_connected", true)
            .put("translator_connected", true).put("rep_online", true).put("firebase_path", path)
            .put("rep", JSONObject().put("id", rep.id).put("name", rep.name).put("email", rep.email).put("phone", rep.phone))
        changed(dongle)
        return path
    }

    /** A message of the rep's, or a SYS message (with a level such as "ERROR"), in the chat. */
    @Synchronized
    fun addMessage(dongleId: String, message: String, fromEmail: String? = null, level: String? = null) {
        val path = dongle(dongleId).session!!.getString("firebase_path")
        FirebaseDatabase.getInstance().getReference("$path/messages").push().setValue(mapOf(
            "userId" to fromEmail?.let { account(it).id.toString() }, "message" to message,
            "createdAt" to System.currentTimeMillis(), "type" to if (fromEmail == null) "SYS" else "MSG", "level" to level
        ))
    }

    /** Ends the dongle's session as "success", "failure" or "cancelled". */
    @Synchronized
    fun endSession(dongleId: String, status: String) {
        val dongle = dongle(dongleId)
        FirebaseDatabase.getInstance().getReference(dongle.session!!.getString("firebase_path") + "/status").setValue(status)
        dongle.session = null
        changed(dongle)
    }

    /** Every app socket is closed by the server. */
    @Synchronized
    fun dropSockets() {
        sockets.keys.forEach { it.close(1001, "Going away") }
        sockets.clear()
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val LOW_VOLTAGE = 12.0
    }
}
