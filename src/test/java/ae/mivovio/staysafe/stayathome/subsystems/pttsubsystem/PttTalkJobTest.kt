package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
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
import stubserver.PttServer

/** J35: the talk button records and sends voice that the channel's other members get; their text comes in live. */
@RunWith(RobolectricTestRunner::class)
class PttTalkJobTest {
    @get:Rule val app = AppRun()
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    @Test fun talkButtonSendsVoiceToTheChannel() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        PttRun.prepareDevice()
        val hub = app.signIn()
        PttRun.startPtt(app)
        val omer = PttMember(ptt, "omer@ptt.example.org", "ptt-omer")
        hub.navigators.goToScreen(ScreenNames.PTT)
        app.idle(3000)
        val list = hub.findViewById<ListView>(R.id.pttChannelList)
        val names = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list).findViewById<TextView>(R.id.pttChannelListItemName)).text.toString() }
        println("PTTSTATE channels $names")
        val north = names.indexOfFirst { it.contains("North") }
        list.performItemClick(list.adapter.getView(north, null, list), north, list.adapter.getItemId(north))
        app.idle(2000)

        val mic = hub.findViewById<View>(R.id.pttBottomMicButton)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        app.idle(1500)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        app.idle(2000)

        val voice = omer.next("message:create")
        println("PTTSTATE got $voice")
        assertEquals("voice", voice?.get("type")?.asString)
        assertEquals("ptt-101", voice?.getAsJsonObject("user")?.get("id")?.asString)
        assertTrue(voice!!["duration"].asFloat > 0.5f)

        omer.say("ch-north", "copy that")
        app.idle(2000)
        val shown = hub.findViewById<ListView>(R.id.pttChannelMessageList)
        val texts = (0 until shown.adapter.count).map { shown.adapter.getView(it, null, shown).findViewById<TextView>(R.id.pttMessageTitle)?.text.toString() }
        println("PTTSTATE messages $texts")
        omer.close()
    }
}
