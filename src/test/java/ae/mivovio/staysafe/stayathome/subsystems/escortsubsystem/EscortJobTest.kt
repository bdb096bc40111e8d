/*
 * Exercises the escort feature through its model, the side menu and the escort fragment tagged
 * ESCORT. armedEscortScreen arms an escort and opens its screen. The first two tests then end the
 * escort with the abort button or with the SOS slider, and the third lets the deadline pass.
 * escortsOnServer reloads the model from the server and counts its records, so each ending is also
 * checked on the server.
 */
package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel.State
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An escort armed for the signed-in user shows on the escort screen, counts down, and ends by abort or by SOS. */
@RunWith(RobolectricTestRunner::class)
class EscortJobTest {
    @get:Rule val app = AppRun()

    /**
     * Collects the text of every TextView in a view tree, depth first and in child order. TextView
     * is matched before ViewGroup, and any other view adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs in, arms an escort ten minutes ahead (as the debug menu's escort commands do) and opens the escort screen from the side menu. */
    private fun armedEscortScreen(): Pair<MainActivity, View> {
        val hub = app.signIn()
        val model = EscortModel.getInstance(hub)
        model.startOrModifyEscort(System.currentTimeMillis() + 10 * 60_000)
        // Polls up to 200 times at 100 ms, about 20 s at most. Once the state matches, the
        // remaining iterations do nothing, and the assertion below fails if it never matches.
        repeat(200) { if (model.state != State.COUNTDOWN) app.idle(100) }
        assertEquals(State.COUNTDOWN, model.state)
        val list = hub.findViewById<ListView>(R.id.nav_view_list)
        // Finds the escort row by rendering each adapter row and reading its text, not by a fixed
        // position. first throws if no row carries the escortMe string.
        val pos = (0 until list.adapter.count).first { hub.getString(R.string.escortMe) in texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        app.idle(1500)
        // The !! fails the test if no fragment tagged ESCORT was added after the menu click.
        return hub to hub.supportFragmentManager.findFragmentByTag("ESCORT")!!.requireView()
    }

    /**
     * Blocks until the model has reloaded the commands, then returns how many escort records it
     * holds.
     */
    private fun escortsOnServer(hub: MainActivity): Int = EscortModel.getInstance(hub).let {
        runBlocking { it.getAllWakeupCallCommands("test") }
        it.escortsData.records.size
    }

    @Test fun armedEscortCountsDownWithContactsAndAborts() {
        val (hub, screen) = armedEscortScreen()
        // The escort was armed ten minutes ahead, so the countdown reads 0:09:ss as long as less
        // than a minute passed before the screen was read.
        assertTrue(screen.findViewById<TextView>(R.id.escortActionCountdown).text.startsWith("0:09:"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.escort_top_slogan).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.escortEmergencyContactsList).visibility)
        assertEquals(1, escortsOnServer(hub))

        // Aborting disarms the model and drops the server's count from 1 to 0. It also hides the
        // abort button and shows the emergency contacts list that was hidden while the escort was
        // armed.
        screen.findViewById<View>(R.id.escortActionCountdownAbort).performClick()
        app.idle(1500)
        assertEquals(State.DISARMED, EscortModel.getInstance(hub).state)
        assertEquals(0, escortsOnServer(hub))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.escortActionCountdownAbort).visibility)
        val contacts = screen.findViewById<View>(R.id.escortEmergencyContactsList)
        assertEquals(View.VISIBLE, contacts.visibility)
        assertTrue("+15550140" in texts(contacts))
    }

    @Test fun sosSliderOnTheEscortScreenEndsTheEscortAndCountsDownToSos() {
        val (hub, screen) = armedEscortScreen()
        val slider = screen.findViewById<SeekBar>(R.id.escortSosSlider)
        // Drives the drag through the slider's own change listener: start tracking, move to 20,
        // then to 95, then stop tracking.
        val drag = shadowOf(slider).onSeekBarChangeListener
        drag.onStartTrackingTouch(slider)
        slider.progress = 20
        slider.progress = 95
        drag.onStopTrackingTouch(slider)
        app.idle(1500)
        val panic = PanicModel.getInstance(hub)!!
        assertEquals(PanicState.COUNTDOWN, panic.state)
        // Cancelling the SOS countdown also leaves the escort disarmed, with no escort left on the
        // server.
        panic.abortCountdown()
        assertEquals(State.DISARMED, EscortModel.getInstance(hub).state)
        assertEquals(0, escortsOnServer(hub))
    }

    @Test fun serverWarnsThenStartsTheSosAtTheDeadline() {
        val hub = app.signIn()
        val model = EscortModel.getInstance(hub)
        val panic = PanicModel.getInstance(hub)!!
        // The server pushes to the device its setup registers.
        repeat(300) { if (LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) app.idle(100) }
        // Sets a deadline 16 s ahead. The model must reach COUNTDOWN_AFTER_WARNING within 15 s of
        // polling, and the panic model must reach PANIC within 20 s more.
        model.startOrModifyEscort(System.currentTimeMillis() + 16_000)
        repeat(150) { if (model.state != State.COUNTDOWN_AFTER_WARNING) app.idle(100) }
        assertEquals(State.COUNTDOWN_AFTER_WARNING, model.state)
        repeat(200) { if (panic.state != PanicState.PANIC) app.idle(100) }
        assertEquals(PanicState.PANIC, panic.state)
        assertEquals(true, app.backend.userRecord("dana")!!.get("IsUserInSOS").asBoolean)
        // The SOS can show (through the user details) before the time-up push is handled, which reports the escort's
        // SOS again: the user cancels once that is done (a cancel brings no push that would undo a later report).
        app.idle(3000)

        // Cancels the SOS, then polls for up to 10 s until the panic model is back in ROUTINE.
        panic.abortSos("secret1", null)
        repeat(100) { if (panic.state != PanicState.ROUTINE) app.idle(100) }
        assertEquals(PanicState.ROUTINE, panic.state)
    }
}
