package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.log_chat.LogChatProvider
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ChatServer
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/** The SOS screen's live chat joins the incident's room on the chat stand-in, gets its log, sends and receives lines. */
@RunWith(RobolectricTestRunner::class)
class LiveChatJobTest {
    @get:Rule val app = AppRun()

    /** Posts a sign-in form to the backend stand-in as omer; the answer's JSON, whatever its status. */
    private fun signInForm(form: String): JSONObject {
        val login = URL("https://localhost/api/en-US/OAuth/AccessToken").openConnection() as HttpsURLConnection
        login.doOutput = true
        login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("omer;secret2".toByteArray()))
        login.outputStream.use { it.write(form.toByteArray()) }
        val body = if (login.responseCode < 400) login.inputStream else login.errorStream
        return JSONObject(body.bufferedReader().readText())
    }

    /** The dispatcher's side of the room: a socket.io client signed in (with the second factor) as omer. */
    private fun dispatcher(port: Int): Socket {
        signInForm("grant_type=password2")
        val token = signInForm("grant_type=two_factor&username=omer&reset_key=" + app.backend.oneTimeCode("omer")).getString("access_token")
        return IO.socket("https://localhost:$port", IO.Options().apply { forceNew = true; query = "token=$token" }).connect()
    }

    private fun lines(list: ListView) = (0 until list.adapter.count).map { i ->
        list.adapter.getView(i, null, list).findViewById<TextView>(R.id.panicStateChatLineText).text.toString()
    }

    @Test fun chatsWithTheDispatcherOnTheSosIncident() {
        val chat = ChatServer.start(0, app.backend)
        val control = dispatcher(chat.port())
        try {
            // The dispatcher speaks once it is in the room: the server drops a line from a client in no room.
            val joined = java.util.concurrent.CountDownLatch(1)
            control.once("newlog") { joined.countDown() }
            control.emit("adduser", "102", "", "501", "5", "dispatcher")
            joined.await(10, java.util.concurrent.TimeUnit.SECONDS)
            control.emit("sendchat", "Help is on its way", "dispatcher")
            val hub = app.signIn()
            app.idle(2000)
            // The SOS has its incident; the SOS screen's messenger opens on it.
            PanicModel.getInstance(hub)!!.applyIncidentIdPanic(hub, 501, false)
            val messenger = LogChatFragment()
            hub.supportFragmentManager.beginTransaction().add(R.id.overlayLayout, messenger).commitNow()
            val list = messenger.requireView().findViewById<ListView>(R.id.panicStateChatList)
            repeat(100) { if (list.adapter.count == 0) app.idle(100) }
            assertEquals(LogChatProvider.State.CONNECTED, messenger.model.state)
            assertEquals(listOf("Help is on its way"), lines(list))

            messenger.requireView().findViewById<EditText>(R.id.panicStateEditText).setText("I am in the lobby")
            messenger.requireView().findViewById<android.view.View>(R.id.panicStateSendButton).performClick()
            repeat(100) { if (list.adapter.count < 2) app.idle(100) }
            control.emit("sendchat", "Stay there", "dispatcher")
            repeat(100) { if (list.adapter.count < 3) app.idle(100) }
            assertEquals(listOf("Help is on its way", "I am in the lobby", "Stay there"), lines(list))
            assertEquals("", messenger.requireView().findViewById<EditText>(R.id.panicStateEditText).text.toString())
            app.idle(500)
            assertEquals(0, messenger.model.pendingReadApproval.size)
        } finally {
            control.close()
            chat.stop()
        }
    }
}
