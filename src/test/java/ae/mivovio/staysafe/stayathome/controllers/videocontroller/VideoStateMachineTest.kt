/*
 * Checks the transition rules of the shared VideoStateMachine. setState returns false and keeps
 * the current state for moves its map refuses. Listeners hear a state only when it really changes.
 * An error leads through AFTER_ERROR back to a startable state. Because the machine is a single
 * instance, each test first resets it to NOT_INITIALISED.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The video state machine refuses the transitions its map doesn't hold, and leads from an error back to a start. */
@RunWith(RobolectricTestRunner::class)
class VideoStateMachineTest {
    private val machine = VideoStateMachine.instance

    /**
     * SHUTTING_DOWN is accepted from any state and leads on to NOT_INITIALISED, so this resets the
     * machine whatever an earlier test left.
     */
    @Before fun fromTheStart() {
        machine.setState(SHUTTING_DOWN)
        machine.setState(NOT_INITIALISED)
    }

    /**
     * Asserts that each step is accepted, naming the state that failed.
     */
    private fun path(vararg states: VideoState) = states.forEach { assertTrue("to $it", machine.setState(it)) }

    @Test fun illegalTransitionsAreRefusedAndLeaveTheState() {
        assertFalse(machine.setState(STARTING_VIDEO))
        assertFalse(machine.setState(IDLE))
        assertEquals(NOT_INITIALISED, machine.currentState)
        // NOT_INITIALISED doesn't count as startable.
        assertFalse(VideoStateMachine.isInStartableState())

        path(INITIALISING, IDLE)
        assertFalse(machine.setState(RECORDING_VIDEO))
        assertFalse(machine.setState(STOPPING_VIDEO))
        path(STARTING_VIDEO, RECORDING_VIDEO)
        assertFalse(machine.setState(STARTING_VIDEO))
        assertFalse(machine.setState(IDLE))
        // RECORDING_VIDEO counts as started.
        assertTrue(VideoStateMachine.isVideoStartedOrStarting())

        path(STOPPING_VIDEO)
        assertFalse(machine.setState(RECORDING_VIDEO))
        path(IDLE)
        // Shutting down is taken from any state, and leads only back to the start.
        path(PREPARING_ARCHIVE, SHUTTING_DOWN)
        // From SHUTTING_DOWN, INITIALISING is refused.
        assertFalse(machine.setState(INITIALISING))
        path(NOT_INITIALISED)
    }

    @Test fun anErrorIsHandledThenStartsAgain() {
        path(INITIALISING, IDLE, STARTING_VIDEO, HANDLING_ERROR)
        // HANDLING_ERROR is not startable, and STARTING_VIDEO is refused from it.
        assertFalse(VideoStateMachine.isInStartableState())
        assertFalse(machine.setState(STARTING_VIDEO))
        path(AFTER_ERROR)
        // AFTER_ERROR is startable, so a new recording can begin from it.
        assertTrue(VideoStateMachine.isInStartableState())
        path(STARTING_VIDEO, RECORDING_VIDEO, STOPPING_VIDEO, IDLE)
    }

    @Test fun listenersHearOnlyRealChanges() {
        val heard = mutableListOf<VideoState>()
        val listener = object : VideoStateMachine.VideoStateListener {
            override fun onStateChange(newState: VideoState) { heard += newState }
        }
        VideoStateMachine.register(listener)
        try {
            // The repeated IDLE is accepted but is no change, and RECORDING_VIDEO is refused from
            // IDLE. So only two states are heard.
            path(INITIALISING, IDLE, IDLE)
            machine.setState(RECORDING_VIDEO)
            assertEquals(listOf(INITIALISING, IDLE), heard)
        } finally {
            // The listener is removed in finally so the shared machine doesn't keep it.
            VideoStateMachine.unregister(listener)
        }
    }
}
