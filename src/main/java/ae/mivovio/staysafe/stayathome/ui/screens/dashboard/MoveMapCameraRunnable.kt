/*
 * Moves the map camera to a location at zoom level 15 and logs the target point first.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.utils.location.presentAsFixedPoint
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

internal class MoveMapCameraRunnable(private val location: Location, private val googleMap: GoogleMap) : Runnable {
    override fun run() {
        Log.d("Dashboard", "Moving map to: ${location.presentAsFixedPoint()}")
        // moveCamera jumps there without animation, and zoom 15 on Google Maps shows roughly
        // street-level detail around the point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 15f))
    }
}
