/*
 * Runs the app under Robolectric from sign-in to an en-route action, then reads the status the
 * backend holds for user 101 on incident 501. The two tests differ only in where the simulated GPS
 * fix puts the device. At 32.0866, 34.7825 it is about 56 m north and 28 m east of the incident,
 * roughly 62 m away. At 32.0881 it is about 222 m due north, past the 100 m radius.
 */
package ae.mivovio.staysafe.stayathome.model.systemstate

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationIntentFactory
import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** En route to an incident, the user is reported on scene (120) once inside the org's radius (100 m), not before. */
@RunWith(RobolectricTestRunner::class)
class AutoOnSceneJobTest {
    @get:Rule val app = AppRun()

    /**
     * Permissions are granted before sign-in. The fix is simulated before the en-route action is
     * sent, and each step is followed by an idle, so a location is present when the action is
     * handled.
     */
    private fun statusAfterEnRouteAt(latitude: Double, longitude: Double): Int {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.signIn()
        app.idle(3000)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
        })
        app.idle(2000)
        context.startService(NotificationIntentFactory(context).createActionIntent(NotificationIntentFactory.Type.EN_ROUTE, 501, true))
        app.idle(5000)
        // The !! and asJsonObject calls throw and fail the test if incident 501 or user 101 is
        // missing from the backend record.
        return app.backend.incident(501)!!["Users"].asJsonObject["101"].asJsonObject["StatusId"].asInt
    }

    // the incident lies at 32.0861, 34.7822
    @Test fun onSceneInsideTheRadius() = assertEquals(120, statusAfterEnRouteAt(32.0866, 34.7825))

    @Test fun stillEnRouteOutsideTheRadius() = assertEquals(110, statusAfterEnRouteAt(32.0881, 34.7822))
}
