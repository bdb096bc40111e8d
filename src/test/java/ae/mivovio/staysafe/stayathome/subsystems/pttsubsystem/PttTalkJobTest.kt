/*
 * Opens the PTT screen's first channel and sends voice twice, once from the on-screen mic button
 * and once from the Sonim hardware key. A second member on a direct socket must receive each
 * message as a message:update event. That member then talks and writes text on ch-north. The test
 * checks that the app shows who is speaking, plays the message and lists the text in the channel
 * history.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.SonimButtonReceiver
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.PttServer

/**
 * The talk button and the Sonim PTT key record and send voice that the channel's other members get; another member's voice
 * comes in live, plays and shows who is talking; their text shows in the channel's history.
 */
@RunWith(RobolectricTestRunner::class)
class PttTalkJobTest {
    @get:Rule val app = AppRun()
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    /**
     * Dispatches one synthetic touch at the view's origin; down and up are sent as separate calls
     * so the press lasts for the idling between them.
     */
    private fun press(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test fun talksListensAndReadsInTheDepartmentChannel() {
        PttRun.prepareDevice()
        val hub = app.signIn()
        PttRun.startPtt(app)
        val omer = PttMember(ptt, "omer@ptt.example.org", "ptt-omer")
        hub.navigators.goToScreen(ScreenNames.PTT)
        app.idle(1000)
        val channels = hub.findViewById<ListView>(R.id.pttChannelList)
        // The channel list fills asynchronously, so the test polls until it has rows before
        // clicking the first one.
        PttRun.await(app) { channels.adapter.count > 0 }
        channels.performItemClick(channels.adapter.getView(0, null, channels), 0, 0)
        app.idle(2000)

        val mic = hub.findViewById<View>(R.id.pttBottomMicButton)
        press(mic, MotionEvent.ACTION_DOWN)
        app.idle(1500)
        press(mic, MotionEvent.ACTION_UP)
        app.idle(2000)
        // next skips events with other names and returns null after 10 s of silence, so the !!
        // fails the test if no update arrives.
        val sent = omer.next("message:update")!!
        assertEquals("voice", sent["type"].asString)
        assertEquals("ptt-101", sent.getAsJsonObject("user")["id"].asString)
        // A duration above 0.5 s shows that the 1.5 s hold produced recorded audio, not an empty
        // message.
        assertTrue(sent["duration"].asFloat > 0.5f)

        val context = RuntimeEnvironment.getApplication()
        // The hardware key path is driven by calling the receiver directly with its down and up
        // intents, using the same press, wait and release timing as the button.
        SonimButtonReceiver().onReceive(context, Intent("com.sonim.intent.action.PTT_KEY_DOWN"))
        app.idle(1500)
        SonimButtonReceiver().onReceive(context, Intent("com.sonim.intent.action.PTT_KEY_UP"))
        app.idle(2000)
        assertEquals("ptt-101", omer.next("message:update")?.getAsJsonObject("user")?.get("id")?.asString)

        var whoTalked = ""
        // talk runs this lambda between its two uploads, after the empty start and before the
        // audio. The speaker label is therefore read while the incoming message is still in
        // progress.
        omer.talk("ch-north", 1f) {
            app.idle(1500)
            whoTalked = hub.findViewById<TextView>(R.id.pttBottomBarWhoIsSpeaking).text.toString()
        }
        assertEquals("Omer Katz", whoTalked)
        // Polls up to 30 times at 200 ms for playback to show up; if a message is already playing,
        // no idling happens.
        repeat(30) { if (PttModel.getInstance().currentlyPlayedMessages().isEmpty()) app.idle(200) }
        assertEquals("ptt-102", PttModel.getInstance().currentlyPlayedMessages().firstOrNull()?.user?.id)

        omer.say("ch-north", "copy that")
        app.idle(2000)
        val history = hub.findViewById<ListView>(R.id.pttChannelMessageList)
        // Every row is built from the adapter and searched, since the new text's position in the
        // history is not fixed.
        val shown = (0 until history.adapter.count).map { history.adapter.getView(it, null, history) }
        assertTrue(shown.any { it.findViewById<TextView>(R.id.pttMessageBody)?.text?.toString() == "copy that" })
        omer.close()
        PttRun.logOut(app, hub)
    }
}
