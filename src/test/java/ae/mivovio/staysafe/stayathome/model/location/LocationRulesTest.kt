/*
 * Before each test, grants location permission, signs in and idles. Each test then reads one
 * shadow system service to check a rule: the LocationManager's registered requests for update
 * intervals per work status, the AlarmManager's watchdog alarm, and the ConnectivityManager's
 * callbacks for sending fixes queued while the backend was unreachable.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationIntentFactory
import android.Manifest
import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules LocationJobTest rests on: the org's policy rates per work status, the watchdog, the offline queue. */
@RunWith(RobolectricTestRunner::class)
class LocationRulesTest {
    @get:Rule val app = AppRun()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access rather than held.
     */
    private val lm get() = context.getSystemService(LocationManager::class.java)

    @Before fun signIn() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.signIn()
        app.idle(3000)
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
    }

    /**
     * Lists the interval of each periodic request across the GPS and network providers. A
     * one-element list means exactly one periodic request is live.
     */
    private fun updateIntervals() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .flatMap { shadowOf(lm).getLocationRequests(it) }.map { it.intervalMillis }.filter { it > 0 }   // 0: single readouts

    /** Routine takes 85 % of the routine rate (30 s); en route the en-route rate (600 s). */
    @Test fun updatesFollowThePolicyOfTheWorkStatus() {
        // 0.85 × 30 000 ms = 25 500 ms.
        assertEquals(listOf(25_500L), updateIntervals())
        // Sends the en-route action for incident 501, built the same way the notification's button
        // intent is built.
        context.startService(NotificationIntentFactory(context).createActionIntent(NotificationIntentFactory.Type.EN_ROUTE, 501, true))
        app.idle(3000)
        // 0.85 × 600 000 ms = 510 000 ms. The single-element list shows the routine request was
        // replaced, not kept beside it.
        assertEquals(listOf(510_000L), updateIntervals())
    }

    /** The watchdog wakes at the policy's longest interval and sends the best location there is. */
    @Test fun watchdogSendsTheLastKnownLocation() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The earliest watchdog alarm must be due within 30 s.
        val watchdog = alarms.scheduledAlarms.filter {
            shadowOf(it.operation!!).savedIntent.component?.className == LocationWatchdogBroadcastReceiver::class.java.name
        }.minBy { it.triggerAtTime }
        assertTrue(watchdog.triggerAtTime - System.currentTimeMillis() <= 30_000L)
        // A last-known fix is set just before the alarm fires, so the watchdog has a location to
        // send.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(32.1, 34.8))
        watchdog.operation!!.send()
        app.idle(3000)
        assertTrue(app.backend.reportedLocations().any { it["Latitude"].asDouble == 32.1 })
    }

    /** Locations that can't be sent are kept and go out in one bulk when the network is back. */
    @Test fun unsentLocationsGoOutInBulkWhenTheNetworkIsBack() {
        // While the backend refuses calls, the fix cannot be sent and has to be kept.
        app.backend.unreachable = true
        shadowOf(lm).simulateLocation(fix(32.2, 34.8))
        app.idle(6000)
        app.backend.unreachable = false
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on each registered network callback to stand for the network coming
        // back.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // Polls at most 50 × 200 ms for the queued fix to arrive.
        repeat(50) { if (app.backend.reportedLocations().none { it["Latitude"].asDouble == 32.2 }) app.idle(200) }
        val sent = app.backend.reportedLocations()
        assertTrue(sent.toString(), sent.any { it["Latitude"].asDouble == 32.2 })
    }
}
