/*
 * Sets up the dashboard map when Google Maps reports it ready. The map is stored on the fragment,
 * every gesture and the zoom controls are switched off, and data is fetched each time the camera
 * settles. The my-location layer is enabled only when fine or coarse location permission is held.
 * Otherwise a PermissionManager listener repeats that setup once LOCATION is granted. The custom
 * location source connects LocationFacade updates to the map through the fragment's
 * LocationUpdatesListener, registering on activate and removing it on deactivate.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.OnMapReadyCallback

internal class SetupMapCallback(
    private val fragment: DashboardV2Fragment,
    private val activity: FragmentActivity
) : OnMapReadyCallback {
    override fun onMapReady(googleMap: GoogleMap) {
        fragment.bootChronograph.log("Map is ready")
        Log.d("Dashboard", "Map is ready")
        // A finishing activity gets no setup, and the fragment's googleMap is left unset.
        if (activity.isFinishing) return
        fragment.googleMap = googleMap
        // With every gesture off the user cannot move the camera, so it moves only through code
        // such as moveMapCameraToCentre.
        googleMap.apply {
            uiSettings.isScrollGesturesEnabled = false
            uiSettings.isRotateGesturesEnabled = false
            uiSettings.isTiltGesturesEnabled = false
            uiSettings.isZoomGesturesEnabled = false
            uiSettings.isZoomControlsEnabled = false
        }

        val gpsFacade: LocationFacade = LocationFacade.get(activity)
        // The projection is saved on the fragment before the fetch, so the data matches the region
        // the camera came to rest on.
        googleMap.setOnCameraIdleListener {
            fragment.projection = googleMap.projection
            fragment.fetchDataForProjection(activity, fragment.projection)
        }

        // A false result means no location permission is held. The listener then reruns
        // initMapLocation and triggers a location readout once permission is granted, while denial
        // leaves the map without its location layer.
        if (!initMapLocation(googleMap, gpsFacade)) {
            val permListener: PermissionManager.Listener = object : PermissionManager.Listener {
                override fun granted(permission: PermissionManager.Permission) {
                    Log.d("Dashboard", "Permission ${permission.actualName} Granted ")
                    initMapLocation(googleMap, gpsFacade)
                    LocationFacade.get(activity).setForceCurrentLocation(false).triggerLocationReadoutWithoutSending()
                }

                override fun denied(permission: PermissionManager.Permission) {}
            }
            val pm: PermissionManager = PermissionManager.getInstance()
            fragment.onMapPermissionCallback = (permListener)
            pm.register(activity, PermissionManager.Permission.LOCATION, permListener)
        }
    }

    fun initMapLocation(googleMap: GoogleMap, gpsFacade: LocationFacade): Boolean {
        // Either fine or coarse permission is enough to enable the location layer.
        val hasLoc = PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) || PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (hasLoc) {
            googleMap.apply {
                isMyLocationEnabled = true
                // The map calls activate when the location layer starts. The listener it passes is
                // wrapped and registered with the facade, and if getLocation returns a location
                // the camera centres on it at once.
                locationSource = object : LocationSource {
                    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
                        fragment.locationUpdatesListener = fragment.LocationUpdatesListener(googleMap, onLocationChangedListener)
                        gpsFacade.registerForLocationUpdates(fragment.locationUpdatesListener)
                        fragment.getLocation(activity, false)?.let {
                            fragment.moveMapCameraToCentre(googleMap, it)
                        }
                    }

                    // Unregistering and clearing the reference stops updates from reaching a map
                    // whose location layer has been deactivated.
                    override fun deactivate() {
                        LocationFacade.unregisterForLocationUpdates(fragment.locationUpdatesListener)
                        fragment.locationUpdatesListener = null
                    }
                }

                // Set again after the location source is replaced, and taps on the location button
                // go to the fragment's OnRefreshMapLocationButtonClickListener.
                isMyLocationEnabled = true
                setOnMyLocationButtonClickListener(fragment.OnRefreshMapLocationButtonClickListener())
            }
        }
        return hasLoc
    }
}
