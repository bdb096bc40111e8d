package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.AppHeartbeatTimerReceiver
import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** After sign-in the shell service runs SETUP, keeps the app alive on its alarms and comes back after a reboot. */
@RunWith(RobolectricTestRunner::class)
class LifeCycleJobTest {
    @get:Rule val app = AppRun()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun alarm(match: (Intent) -> Boolean) =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.first { match(shadowOf(it.operation).savedIntent) }

    @Test fun setupRunsAfterSignInAndTheServiceKeepsTheAppAlive() {
        app.signIn()
        repeat(100) { if (app.backend.userField("dana", "LastCommunication").isEmpty()) app.idle(200) }
        // SETUP's combined device upsert: the device, the app's version and the push token
        assertEquals("1.0.0", app.backend.userField("dana", "InstalledVersion"))
        assertTrue(app.backend.userField("dana", "FcmToken").isNotEmpty())
        // the keep-alive ping went out and its next wake-up is set; the 8-hour heartbeat is set
        val pinged = app.backend.userField("dana", "LastCommunication")
        assertTrue(pinged.isNotEmpty())
        val keepAlive = alarm { it.action == ShellService.ALARM_CLOCK_KEEP_ALIVE_ACTION }
        val heartbeat = alarm { it.component?.className == AppHeartbeatTimerReceiver::class.java.name }
        assertEquals(AlarmManager.INTERVAL_HOUR * 8, heartbeat.interval)

        // the keep-alive alarm fires: the service pings again and sets the next one
        Thread.sleep(1100)
        keepAlive.operation!!.send()
        app.idle(3000)
        assertNotEquals(pinged, app.backend.userField("dana", "LastCommunication"))
        assertTrue(alarm { it.action == ShellService.ALARM_CLOCK_KEEP_ALIVE_ACTION }.triggerAtTime > keepAlive.triggerAtTime)

        // after a reboot the receiver brings the app back: to the front, as this organisation's flag 173 asks
        val started = shadowOf(RuntimeEnvironment.getApplication())
        while (started.nextStartedActivity != null) { /* what the app opened before */ }
        BootEventReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SplashActivity::class.java.name, started.nextStartedActivity?.component?.className)
    }
}
