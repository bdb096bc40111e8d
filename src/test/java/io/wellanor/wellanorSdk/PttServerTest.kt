package io.wellanor.wellanorSdk

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.PttServer

/** The PTT stand-in (stubs/server) through the SDK's own REST client, with the seed's app settings. */
@RunWith(RobolectricTestRunner::class)
class PttServerTest {
    private val server = PttServer.start(0)
    private val config = WellaNorConfiguration("localhost:${server.port()}/v1", "staysafe-local", "mobile-key-local", "mobile-secret-of-the-local-ptt-stand-in")

    @After
    fun stop() = server.stop()

    private fun signIn(email: String, password: String) = ApiClientFactory(config).apply {
        userId = buildAlternateApi().login(mapOf("username" to email, "password" to password)).execute().body()?.token
    }

    @Test
    fun signsInAndListsOnlyTheUsersChannels() {
        val eli = signIn("eli@ptt.example.org", "ptt-eli")
        assertEquals(listOf("ch-north"), eli.buildAlternateApi().getChannels(1, 1000).execute().body().map { it.id })
        assertNull(signIn("eli@ptt.example.org", "ptt-dana").userId)
    }

    @Test
    fun postedMessageReachesTheMembersSockets() {
        val dana = signIn("dana@ptt.example.org", "ptt-dana")
        val jwt = Jwts.builder().setSubject(dana.userId).setIssuer(config.appKey)
            .signWith(SignatureAlgorithm.HS256, config.appSecret.toByteArray()).compact()
        val opened = CountDownLatch(1)
        val events = LinkedBlockingQueue<String>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url("ws://localhost:${server.port()}/v1/ws/media/$jwt").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) { events.add(text) }
            })
        assertTrue(opened.await(5, SECONDS))

        val message = WellaNorMessage().apply { id = UUID.randomUUID().toString(); type = "text"; data["text"] = "on my way" }
        signIn("omer@ptt.example.org", "ptt-omer").buildAlternateApi().createMessageInChannel("ch-harbour", message).execute()
        val event = WellaNorEvent.parse(events.poll(5, SECONDS))
        assertEquals("message:create", event.eventName)
        assertEquals("on my way", WellaNorMessage.fromJson(event.data).data["text"])
        socket.close(1000, null)
    }
}
