/*
 * Opens the SOS screen from the side menu and follows PanicModel's state. A cancelled countdown
 * returns to ROUTINE and the backend never gets incident 1001. Once PANIC is reached, further
 * starts are refused and aborting the countdown changes nothing, until abortSos brings the state
 * back to ROUTINE.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.sosFromTheSideMenu
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SOS countdown can be cancelled before anything is sent, and an SOS starts only from routine, countdown or bracing. */
@RunWith(RobolectricTestRunner::class)
class PanicRulesTest {
    @get:Rule val app = AppRun()

    @Test fun cancellingTheCountdownSendsNoSos() {
        val hub = app.signIn()
        app.grantAsked(hub)
        val panic = app.sosFromTheSideMenu(hub)
        val model = PanicModel.getInstance(panic)!!
        assertEquals(PanicState.COUNTDOWN, model.state)
        panic.findViewById<View>(R.id.panicCountdownCancelButton).performClick()
        assertEquals(PanicState.ROUTINE, model.state)
        assertTrue(panic.isFinishing)
        // Waits 6 s so that any delayed send would have shown up.
        app.idle(6000)
        assertEquals(PanicState.ROUTINE, model.state)
        assertNull(app.backend.incident(1001))
    }

    @Test fun aStartedSosIsNotStartedAgain() {
        val hub = app.signIn()
        app.grantAsked(hub)
        val panic = app.sosFromTheSideMenu(hub)
        val model = PanicModel.getInstance(panic)!!
        // Opening the screen already started the countdown, so a second start is refused.
        assertFalse(model.startCountdown())
        // Waits at most 150 × 200 ms = 30 s for the countdown to end in PANIC.
        repeat(150) { if (model.state != PanicState.PANIC) app.idle(200) }
        assertEquals(PanicState.PANIC, model.state)

        assertFalse(model.startSosByUser())
        assertFalse(model.startCountdown())
        model.abortCountdown()
        app.idle(1000)
        assertEquals(PanicState.PANIC, model.state)
        // No further incident was opened after the current SOS incident.
        assertNull(app.backend.incident(model.sosIncidentId + 1))

        // Ends the SOS with the test's code; the loop then waits at most 50 × 200 ms for ROUTINE.
        model.abortSos("secret1", null)
        repeat(50) { if (model.state != PanicState.ROUTINE) app.idle(200) }
        assertEquals(PanicState.ROUTINE, model.state)
    }
}
