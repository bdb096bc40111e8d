package stubserver

import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test

/** The live-chat stand-in with socket.io-client as LogChatProvider uses it. */
class ChatServerTest {
    @Test
    fun chatLineReachesTheIncidentRoom() {
        val backend = BackendServer.start(0)
        val chat = ChatServer.start(0, backend)
        backend.sessions["token-of-dana"] = 101L
        val lines = LinkedBlockingQueue<List<Any?>>()
        val socket = IO.socket("https://localhost:${chat.port()}", IO.Options().apply {
            forceNew = true; secure = true; reconnection = false; query = "token=token-of-dana"
        })
        socket.on(Socket.EVENT_CONNECT) {
            socket.emit("adduser", "101", "", "5001", "5", "responder")
            socket.emit("sendchat", "need help at gate 3", "responder")
        }.on("updatechat") { lines.add(it.toList()) }
        socket.connect()
        try {
            val line = lines.poll(10, SECONDS)!!
            assertEquals(listOf("Dana Levi", "need help at gate 3", "1", true), line.subList(0, 4))
            assertEquals("101", line[6])
        } finally {
            socket.close(); chat.stop(); backend.stop()
        }
    }
}
