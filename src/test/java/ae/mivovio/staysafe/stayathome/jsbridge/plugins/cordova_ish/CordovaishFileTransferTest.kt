/*
 * Uploads a five-byte file "hello" through CordovaishFileTransfer.uploadFile to an in-process JDK
 * HttpServer on localhost. The server records the request body and answers "stored" with a status
 * the test can change. The first test checks the multipart framing and that the form fields come
 * before the file part. The second checks that a 500 reply and a missing source file both fail.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins.cordova_ish

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CordovaishFileTransferTest {
    /**
     * Status the /upload handler replies with. JUnit builds a new instance for each test, so
     * setting it to 500 affects only that test.
     */
    private var status = 200
    private var received = ""
    /**
     * Port 0 lets the OS pick a free port. The server starts as the instance is built, so it is
     * listening before any test runs.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/upload") { ex ->
            received = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = "stored".toByteArray()
            ex.sendResponseHeaders(status, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}/upload"
    private val file = File.createTempFile("upload", ".txt").apply { writeText("hello") }
    /**
     * As the first test asserts, "x.txt" and "text/plain" become the file part's filename and
     * Content-Type, and each JSON entry becomes a form field.
     */
    private val params = CordovaishFileTransfer.RequestParams(null, "x.txt", "text/plain",
        JSONObject().put("IncidentId", "7"), false, false, null, "POST")

    @After
    fun stop() = server.stop(0)

    @Test
    fun paramsThenFileGoAsMultipart() {
        val rc = CordovaishFileTransfer().uploadFile("file://" + file.path, url, params)
        assertTrue(rc.isSuccess)
        assertEquals("stored", rc.data)
        // Each part's headers end with CRLF CRLF and its value with CRLF, so the check matches
        // that exact framing.
        assertTrue(received.contains("name=\"IncidentId\"\r\n\r\n7\r\n"))
        assertTrue(received.contains("name=\"file\"; filename=\"x.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"))
        assertTrue(received.indexOf("IncidentId") < received.indexOf("hello"))
    }

    @Test
    fun serverErrorAndMissingFileFail() {
        status = 500
        val rc = CordovaishFileTransfer().uploadFile(file.path, url, params)
        assertFalse(rc.isSuccess)
        // The failure still carries the server's HTTP status.
        assertEquals(500, rc.httpStatus)
        // A path that does not exist fails as well.
        assertFalse(CordovaishFileTransfer().uploadFile(file.path + ".gone", url, params).isSuccess)
    }
}
