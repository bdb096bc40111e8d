/*
 * Tests TalkingStateObserver as a delegated property. Each assignment compares the old and new
 * TalkingButtonState and calls the PttModel's registered talking-state listeners with (wasTalking,
 * isTalking) only when that flag changes.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.TalkingButtonState.IDLE
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.TalkingButtonState.STARTING
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.TalkingButtonState.STOPPING
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.TalkingButtonState.TALKING
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/** Talking-state changes reach the listeners only when talking starts or ends; stopping is no longer talking. */
@RunWith(RobolectricTestRunner::class)
class TalkingStateObserverTest {
    private val model = PttModel.getInstance()
    private val heard = ArrayList<Pair<Boolean, Boolean>>()
    /**
     * Held in a field so that the WeakReference handed to the model keeps the listener reachable
     * for the whole test.
     */
    private val listener: (Boolean, Boolean) -> Unit = { from, to -> heard.add(from to to) }
    private var state by TalkingStateObserver(PttModel.TalkingState(IDLE, -1L), model)

    @Test fun listenersHearOnlyTheFlipsOfTalking() {
        model.registerForTalkingState(WeakReference(listener))
        // Starting from IDLE: STARTING is no flip, TALKING gives false→true, STOPPING gives
        // true→false, and IDLE is no flip. Then TALKING and IDLE give the second pair, four calls
        // in all.
        for (next in listOf(STARTING, TALKING, STOPPING, IDLE, TALKING, IDLE)) state = PttModel.TalkingState(next)
        model.unregisterTalkState(listener)
        // Assigned after unregistering, so heard must still hold only the four flips.
        state = PttModel.TalkingState(STARTING)
        assertEquals(listOf(false to true, true to false, false to true, true to false), heard)
    }
}
