/*
 * Drives the app end to end under Robolectric: it signs in, waits for PTT login, raises SOS from
 * the side menu, then holds and releases the SOS screen's talk button. A second member connects
 * straight to the PttServer and reads the incident channel's history to find the app user's voice
 * message. The SOS is then aborted and awaited back to ROUTINE.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.sosFromTheSideMenu
import ae.mivovio.staysafe.stayathome.ui.screens.PanicStateFragment
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.PttServer

/** The SOS screen's PTT joins the SOS incident's channel, and its talk button sends voice there. */
@RunWith(RobolectricTestRunner::class)
class PttInSosJobTest {
    @get:Rule val app = AppRun()
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    @Test fun sosScreenTalksOnTheIncidentChannel() {
        PttRun.prepareDevice()
        val hub = app.signIn()
        PttRun.startPtt(app)
        app.grantAsked(hub)
        val panic = app.sosFromTheSideMenu(hub)
        val model = PanicModel.getInstance(panic)!!
        // This is a lambda so that each poll looks the fragment up again; until a
        // PanicStateFragment is in place, the safe cast gives null.
        val screen = { panic.supportFragmentManager.findFragmentById(R.id.panicMasterLayout) as? PanicStateFragment }
        // Both conditions matter, because PANIC alone does not mean the screen's PTT has started.
        // await never throws, so the !! calls below are what fail if neither condition comes true.
        PttRun.await(app) { model.state == PanicState.PANIC && screen()?.pttIsStarted == true }
        val sos = screen()!!
        assertEquals(View.VISIBLE, sos.holder!!.pttZone!!.visibility)
        val channel = sos.pttData.incidentDescriptor!!.pttChannelId!!

        val button = sos.holder!!.pttButton
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The 1.5 s idle between touch down and up is how long the talk button is held.
        app.idle(1500)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // This idle gives the upload time before the history is read.
        app.idle(2000)
        val dana = PttMember(ptt, "dana@ptt.example.org", "ptt-dana")
        val voice = dana.history(channel).firstOrNull { it["type"].asString == "voice" }
        assertEquals("ptt-101", voice?.getAsJsonObject("user")?.get("id")?.asString)
        dana.close()

        model.abortSos("secret1", null)
        // await gives up quietly after its polls, so the assertion below is what reports a model
        // stuck outside ROUTINE.
        PttRun.await(app) { model.state == PanicState.ROUTINE }
        assertTrue(model.state == PanicState.ROUTINE)
    }
}
