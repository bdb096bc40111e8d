/*
 * Delivers one location update to the map's location-source listener and recentres the camera on
 * that location.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.location.Location

internal class LocationUpdateRunnable(
    private val listener: DashboardV2Fragment.LocationUpdatesListener,
    private val location: Location
) : Runnable {
    override fun run() {
        Log.d("Dashboard", "Ready and Location update $location")
        // Updates that arrive while the activity is not active are logged but neither shown on the
        // map nor used to move the camera.
        if (listener.fragment.activityIsActive()) {
            listener.onLocationChangedListener.onLocationChanged(location)
            listener.fragment.moveMapCameraToCentre(listener.googleMap, location)
        }
    }
}
