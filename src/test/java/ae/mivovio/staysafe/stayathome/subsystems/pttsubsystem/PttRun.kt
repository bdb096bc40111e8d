package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import android.Manifest
import android.app.AlertDialog
import io.wellanor.wellanorSdk.WellaNorClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.PttServer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** What the device does for the PTT job tests: grants the microphone, and plays sounds for their length. */
object PttRun {
    fun prepareDevice() {
        // PTT of an earlier test in this JVM (still signed in) ends as at sign-out: its SDK client names that test's server.
        PttModel.getInstance().shutdown()
        if (WellaNorClient.isInitialized()) WellaNorClient.Reset()
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /** Idles (running the services the app starts) until the app is logged in to PTT. */
    fun startPtt(app: AppRun) {
        await(app) { PttModel.getInstance().isAlreadyLoggedIn() }
    }

    /** Logs out through the hub's menu, as the user does: the app's state is back to signed out for the next test. */
    fun logOut(app: AppRun, hub: MainActivity) {
        hub.navigators.logoutWithDialogue()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(2000)
    }

    /** Idles until [done], for at most a minute (the machine may be busy). */
    fun await(app: AppRun, done: () -> Boolean) {
        repeat(300) { if (!done()) app.idle(200) }
    }
}

/** A PTT member outside the app, on the stand-in's REST API and ws/media socket, as another device would be. */
class PttMember(ptt: PttServer, email: String, password: String) {
    private val base = "http://localhost:${ptt.port()}/v1/"
    private val http = OkHttpClient()
    private val session: String = JsonParser.parseString(http.newCall(Request.Builder().url(base + "users/login")
        .header("Authorization", "Bearer " + jwt(null))
        .post(FormBody.Builder().add("username", email).add("password", password).build()).build())
        .execute().body()!!.string()).asJsonObject["token"].asString
    /** The events pushed to this member's socket. */
    val events = LinkedBlockingQueue<JsonObject>()
    private val socket = http.newWebSocket(Request.Builder().url(base.replace("http", "ws") + "ws/media/" + jwt(session)).build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { events.add(JsonParser.parseString(text).asJsonObject) }
        })

    private fun jwt(subject: String?) = Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(subject)
        .setIssuer("mobile-key-local").signWith(SignatureAlgorithm.HS256, "mobile-secret-of-the-local-ptt-stand-in".toByteArray()).compact()

    private fun call(path: String, post: String? = null) = http.newCall(Request.Builder().url(base + path)
        .header("Authorization", "Bearer " + jwt(session)).apply { if (post != null) post(RequestBody.create(MediaType.parse("application/json"), post)) }.build())
        .execute().body()!!.string()

    fun history(channelId: String): List<JsonObject> =
        JsonParser.parseString(call("channels/$channelId/messages")).asJsonArray.map { it.asJsonObject }

    fun say(channelId: String, text: String) =
        call("channels/$channelId/messages", """{"id":"${UUID.randomUUID()}","type":"text","data":{"text":"$text"}}""")

    /** Talks on the channel as the voice library uploads: the message's start, then [seconds] of audio. */
    fun talk(channelId: String, seconds: Float, beforeTheEnd: () -> Unit) {
        val json = """{"type":"voice","message_id":"${UUID.randomUUID()}","data":{}}"""
        val md5 = MessageDigest.getInstance("MD5").digest(json.toByteArray()).joinToString("") { "%02x".format(it) }
        val query = "auth_key=mobile-key-local&auth_timestamp=${System.currentTimeMillis() / 1000}&body_md5=$md5&name=vl-msg-post&socket_id=unknown&version=2.0.0"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("mobile-secret-of-the-local-ptt-stand-in".toByteArray(), "HmacSHA256")) }
        val signature = mac.doFinal("POST\n/apps/staysafe-local/channels/$channelId/messages\n$query".toByteArray()).joinToString("") { "%02x".format(it) }
        val url = base + "apps/staysafe-local/channels/$channelId/messages?$query&auth_signature=$signature"
        fun post(audio: ByteArray) = http.newCall(Request.Builder().url(url).header("Authorization", "Bearer " + jwt(session))
            .post(RequestBody.create(MediaType.parse("application/octet-stream"), (json + "\n").toByteArray() + audio)).build()).execute().close()
        post(ByteArray(0))
        beforeTheEnd()
        post(ByteArray(44 + (seconds * 16000).toInt()))
    }

    /** The next pushed event named [name], waiting up to 10 s. */
    fun next(name: String): JsonObject? {
        while (true) { val e = events.poll(10, TimeUnit.SECONDS) ?: return null; if (e["event"].asString == name) return e["data"].asJsonObject }
    }

    fun close() = socket.close(1000, null)
}
