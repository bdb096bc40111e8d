package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.AppRun
import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J16: after sign-in the location stack reports the device's locations to the server. */
@RunWith(RobolectricTestRunner::class)
class LocationJobTest {
    @get:Rule val app = AppRun()

    @Test fun reportsTheDeviceLocation() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        app.signIn()
        app.idle(5000)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.0901; longitude = 34.7801; accuracy = 8f; time = System.currentTimeMillis()
        })
        app.idle(5000)
        val sent = app.backend.reportedLocations()
        assertTrue(sent.toString(), sent.any { it.has("Latitude") && it["Latitude"].asDouble == 32.0901 })
    }
}
