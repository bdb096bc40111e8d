/*
 * Checks under Robolectric that rescheduling the heartbeat leaves one repeating alarm, not two,
 * and that the receiver starts the shell service only for its heartbeat broadcast action.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHeartbeatTimerReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun reschedulingKeepsOneRepeatingAlarmAtTheNewInterval() {
        AppHeartbeatTimerReceiver.setHeartbeatLogging(context, 60_000L)
        // A second call with a longer interval must replace the first alarm, so one alarm at 120
        // 000 ms remains.
        AppHeartbeatTimerReceiver.setHeartbeatLogging(context, 120_000L)

        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(120_000L, alarms[0].interval)
    }

    @Test
    fun onlyTheHeartbeatActionReachesTheShellService() {
        AppHeartbeatTimerReceiver().onReceive(context, Intent("other"))
        // An unrelated action must start no service at all.
        assertNull(shadowOf(context).nextStartedService)

        AppHeartbeatTimerReceiver().onReceive(context, Intent("ae.mivovio.staysafe.stayathome.HEARTBEAT_BROADCAST_ACTION"))
        // The heartbeat broadcast becomes a service start carrying the shell's heartbeat action.
        assertEquals(ShellService.ALARM_CLOCK_HEARTBEAT_ACTION, shadowOf(context).nextStartedService.action)
    }
}
