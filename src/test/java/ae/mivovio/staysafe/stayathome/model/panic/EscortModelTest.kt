/*
 * Checks EscortModel.stateFor against a fixed instant. No record, or a record without
 * ActivationTime, is DISARMED. A deadline in the future is COUNTDOWN, or COUNTDOWN_AFTER_WARNING
 * once ReminderSent is true. A past deadline is EXPIRED.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import android.app.Application
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EscortModelTest {
    private val model = EscortModel.getInstance(RuntimeEnvironment.getApplication())
    /**
     * A fixed instant keeps the outcomes independent of the wall clock.
     */
    private val now = 1_700_000_000_000L

    /**
     * The deadline goes into ActivationTime as an ISO string.
     */
    private fun record(deadline: Long, reminderSent: Boolean = false) = EscortStatusDescriptors.Record(
        JSONObject().put("ActivationTime", Date(deadline).toIso()).put("ReminderSent", reminderSent))

    @Test
    fun stateFollowsTheEscortRecord() {
        assertEquals(EscortModel.State.DISARMED, model.stateFor(null, now))
        assertEquals(EscortModel.State.DISARMED, model.stateFor(EscortStatusDescriptors.Record(JSONObject()), now))
        assertEquals(EscortModel.State.COUNTDOWN, model.stateFor(record(now + 60_000), now))
        assertEquals(EscortModel.State.COUNTDOWN_AFTER_WARNING, model.stateFor(record(now + 60_000, true), now))
        assertEquals(EscortModel.State.EXPIRED, model.stateFor(record(now - 1000, true), now))
    }
}
