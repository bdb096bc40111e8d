package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import android.Manifest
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.PttServer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What the device does for the PTT job tests: grants the microphone, and plays sounds for their length. */
object PttRun {
    fun prepareDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /** Idles (running the services the app starts) until the app is logged in to PTT. */
    fun startPtt(app: AppRun) {
        repeat(150) { if (!PttModel.getInstance().isAlreadyLoggedIn()) app.idle(200) }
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

    /** The next pushed event named [name], waiting up to 10 s. */
    fun next(name: String): JsonObject? {
        while (true) { val e = events.poll(10, TimeUnit.SECONDS) ?: return null; if (e["event"].asString == name) return e["data"].asJsonObject }
    }

    fun close() = socket.close(1000, null)
}
