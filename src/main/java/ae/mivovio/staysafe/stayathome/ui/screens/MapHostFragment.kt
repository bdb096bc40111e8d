/*
 * Shows a Google Map in a child SupportMapFragment with every gesture locked, keeps it centred on
 * the device location, and draws icon markers for mobile users, points of interest and incidents.
 * onCreateView registers a data listener with DashboardTasksModel and calls setupMap. When the map
 * is ready, a custom LocationSource feeds fixes from LocationFacade into the my-location layer,
 * and each fix recentres the camera. Half a second after a recentre, onCameraChange stores the
 * projection, and on the first call it requests map data for the visible region through
 * MapDataFetcher. Results arrive in onMapChange, which clears and redraws all markers on the main
 * thread, and refreshData can request map data only after a projection has been stored.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.dashboard.DashboardTasksModel
import ae.mivovio.staysafe.stayathome.model.dashboard.MapDataFetcher
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.IncidentDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.PoiDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.UsersDescriptor
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.coroutines.delay

class MapHostFragment : CustomArgsFragment() {
    /**
     * Stays null until the first onCameraChange; that null is how onCameraChange recognises its
     * first call and how refreshData decides whether it can fetch map data.
     */
    private var projection: Projection? = null
    /**
     * Assigned in the getMapAsync callback, so it stays null until the map is ready or if the
     * activity was finishing; onMapChange drops data while it is null.
     */
    var googleMap: GoogleMap? = null
    /**
     * Created in LocationSource.activate and cleared in deactivate, so it is non-null only while
     * the map has location updates switched on.
     */
    internal var locationUpdatesListener: LocationUpdatesListener? = null
    /**
     * Built in setupMap; addMarker does nothing until it exists.
     */
    private var markerCache: ImageCache? = null
    private var taskChangeListener: OnDataReadyListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View? {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.map_container_fragment, container, false)
        taskChangeListener = OnDataReadyListener()
        // Registration happens on every view creation; map data that arrives before the map is
        // ready is ignored by the null check in onMapChange.
        DashboardTasksModel.getInstance().setOnTasksListener(taskChangeListener!!)
        // A null saved state means a fresh creation, so setupMap adds a new map fragment;
        // otherwise it reuses the child fragment restored under MAP_FRAGMENT_TAG.
        setupMap(view, savedState == null)
        return view
    }

    inner class OnDataReadyListener : DashboardTasksModel.OnDataReadyListener {
        /**
         * Task lists are not shown on this map, so this callback is left empty.
         */
        override fun onTasksChange(tasks: ArrayList<TaskDescriptor>) {
        }

        override fun onMapChange(
            dashboardIncidents: ArrayList<IncidentDescriptor>?,
            dashboardMobileUsers: ArrayList<UsersDescriptor>?,
            pois: ArrayList<PoiDescriptor>?
        ) {
            // Map and marker calls are run on the main thread. Because all markers are cleared
            // first, each call replaces the whole set, drawing users, then POIs, then incidents.
            JobManager.runMain(Runnable {
                googleMap ?: return@Runnable

                cleanupMarkers()
                dashboardMobileUsers?.onEach {
                    addMarker(it.iconUrl, it.latitude, it.longitude)
                }
                pois?.onEach {
                    addMarker(it.iconUrl, it.latitude, it.longitude)
                }
                dashboardIncidents?.onEach {
                    addMarker(it.incidentKindUrl, it.latitude, it.longitude)
                }
            })
        }
    }


    /**
     * Setup the marker cache and load the Google Map into the root view.
     */
    private fun setupMap(rootView: View, created: Boolean) {
        Log.d("MapWrapperFragment", "Setup map")
        markerCache = ImageCache(rootView.context, 524288)
        // Captured once here so the asynchronous map callback can check whether that activity is
        // gone or finishing.
        val runningActivity = activity

        var mapFragment: SupportMapFragment? = null

        if (created) {
            mapFragment = SupportMapFragment()
            childFragmentManager.beginTransaction()
                .add(rootView.id, mapFragment, MAP_FRAGMENT_TAG).commit()
        } else {
            // If the restored child fragment is missing or of another type, setup stops and no map
            // is ever attached.
            mapFragment = childFragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG) as? SupportMapFragment
                    ?: return
        }

        mapFragment.getMapAsync { map ->
            Log.d("MapWrapperFragment", "Map is ready")
            if (runningActivity == null || runningActivity.isFinishing) return@getMapAsync
            googleMap = map

            // Scrolling, rotating, tilting and zooming are all disabled, so the camera only moves
            // through the moveCamera calls in this class.
            googleMap!!.uiSettings.isScrollGesturesEnabled =  false
            googleMap!!.uiSettings.isRotateGesturesEnabled = false
            googleMap!!.uiSettings.isTiltGesturesEnabled = false
            googleMap!!.uiSettings.isZoomGesturesEnabled = false
            googleMap!!.uiSettings.isZoomControlsEnabled = false


            val locationFacade = LocationFacade.get(runningActivity)

            // On first launch, check for location availability.
            moveMapCameraToCentre(runningActivity, map)


            val context = runningActivity!!
            val applicationContext = context.applicationContext
            // If neither fine nor coarse location is granted, setup ends here: no my-location
            // layer, no location source and no my-location button handler.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return@getMapAsync
            } else
                googleMap!!.isMyLocationEnabled = true

            // The map calls activate when it wants location updates and deactivate when it stops;
            // this bridges those calls to LocationFacade.
            googleMap!!.setLocationSource(object : LocationSource {
                override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
                    locationUpdatesListener =
                        LocationUpdatesListener(map, onLocationChangedListener)
                    locationFacade.registerForLocationUpdates(locationUpdatesListener)

                    // for the first fix.
                    asyncRequestLocation(applicationContext, object : OnUpdateLocationListener {
                        override fun onLocationRunMain(location: Location?) {
                            if (location != null) {
                                onLocationChangedListener.onLocationChanged(location)
                            }
                        }
                    })
                }

                override fun deactivate() {
                    // Unregisters via the LocationFacade companion, and dropping the reference
                    // marks location updates as inactive.
                    LocationFacade.unregisterForLocationUpdates(locationUpdatesListener)
                    locationUpdatesListener = null
                }
            })

            googleMap!!.isMyLocationEnabled = true
            googleMap!!.setOnMyLocationButtonClickListener(object : GoogleMap.OnMyLocationButtonClickListener {
                // Returning true consumes the click, so the map's default recentring does not run.
                // The camera goes to LocationFacade.bestLocation() if one exists, and refreshData
                // runs even when no location is known.
                override fun onMyLocationButtonClick() : Boolean {
                    val blockingLocation = locationFacade.bestLocation()
                    if (blockingLocation != null) {
                        val sydney = LatLng(blockingLocation.latitude, blockingLocation.longitude)
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, ZOOM_LEVEL))
                        launchUI {
                            // The projection is stored half a second after the camera move, in a
                            // UI coroutine.
                            delay(500)
                            onCameraChange(map, runningActivity)
                        }
                    }
                    refreshData()
                    return true
                }
            })
        }
    }

    interface OnUpdateLocationListener {
        fun onLocationRunMain(location: Location?)
    }

    /**
     * Request a location check.
     * @param context fragment activity.
     * @param listener what to do when you are ready with self check
     */
    internal fun asyncRequestLocation(context: Context?, listener: OnUpdateLocationListener) {
        // With a null context nothing is submitted and the listener is never called.
        context ?: return
        JobManager.submit(Runnable {
            // Runs on a background job because the readout blocks for up to 5000 ms; the result,
            // possibly null, is posted back to the main thread.
            val location: Location? = LocationFacade.get(context).triggerLocationReadoutWithoutSending().blockingRequestLocation(5_000)
            JobManager.postMain(Runnable {
                listener.onLocationRunMain(location)
            })
        })
    }

    /**
     * Once a location is available, move the map camera to cover it.
     *
     * @param context      fragment activity
     * @param googleMapRef reference to map.
     */
    internal fun moveMapCameraToCentre(context: Context?, googleMapRef: GoogleMap) {
        asyncRequestLocation(context, object : OnUpdateLocationListener {
            override fun onLocationRunMain(location: Location?) {
                if (location != null) {
                    val sydney = LatLng(location.latitude, location.longitude)
                    // Zoom is fixed at ZOOM_LEVEL (15); a null location leaves the camera where it
                    // is.
                    googleMapRef.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, ZOOM_LEVEL))
                    launchUI {
                        delay(500)
                        val activity = getActivity()
                        // The fragment may have been detached during the 500 ms delay; then the
                        // projection is not stored.
                        if (activity != null) {
                            onCameraChange(googleMapRef, activity)
                        }
                    }
                }
            }
        })
    }

    internal fun refreshData() {
        // While attached, tasks are always fetched, but map data is fetched only once
        // onCameraChange has stored a projection.
        getActivity()?.let {
            MapDataFetcher(it).fetchTasks()
            projection?.let { projection -> fetchDataForProjection(it, projection) }
        }
    }

    /**
     * Stores the current map projection; on the first call, fetches the map data
     * for the visible region.
     * @param googleMapRef reference to map.
     */
    internal fun onCameraChange(googleMapRef: GoogleMap, activity: Activity) {
        val firstRun = projection == null
        // The projection is replaced on every call, but only the first call fetches data; later
        // fetches go through refreshData.
        projection = googleMapRef.projection

        if (firstRun) {
            fetchDataForProjection(activity, projection!!)
        }
    }

    private fun fetchDataForProjection(context: Context?, projection: Projection) {
        context ?: return
        // Map data is fetched only when the permission profile allows map projection or the panic
        // model reports panic mode; otherwise the call returns without fetching.
        if (!PermissionProfileResolver().allowedToUseMapProjection() && !PanicModel.getInstance(
                context
            )!!.isInPanic) {
            return
        }

        val visibleRegion = projection.visibleRegion
        // The request box is given by the far-right and near-left corners of the visible region,
        // each as latitude then longitude.
        MapDataFetcher(context).fetchMapData(
            visibleRegion.farRight.latitude, visibleRegion.farRight.longitude,
            visibleRegion.nearLeft.latitude, visibleRegion.nearLeft.longitude
        )
    }

    /**
     * Loads the icon at the given path and places it as a scaled marker on the map.
     * @param path icon location
     * @param latitude marker latitude
     * @param longitude marker longitude
     */
    internal fun addMarker(path: String?, latitude: Double, longitude: Double) {
        val activity = getActivity() ?: return
        markerCache ?: return

        // Coordinates with an absolute latitude of 180 or more, or an absolute longitude of 360 or
        // more, are dropped before the image is loaded.
        if (Math.abs(latitude) >= 180 || Math.abs(longitude) >= 360) return

        markerCache!!.add(path, object : ImageCache.OnBitmapReady {
            override fun onBitmapReady(path: String, bitmap: Bitmap?) {
                val markerOptions = MarkerOptions().position(LatLng(latitude, longitude))

                // A failed or missing image produces no marker at all, not a default pin.
                bitmap ?: return
                // scale down to preferred size.
                val realWidthTarget = PixCalc.dpToPixels(activity, 25)
                val realHeightTarget =
                    bitmap.height * realWidthTarget / bitmap.width
                val scaledBitmap =
                    Bitmap.createScaledBitmap(bitmap, realWidthTarget, realHeightTarget, false)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap))
                // Uses the fragment's map field, not the map captured in setupMap.
                googleMap!!.addMarker(markerOptions)
            }
        })
    }

    /**
     * Each fix is passed to the my-location dot and then triggers a recentre, which itself starts
     * another one-off location request.
     */
    inner class LocationUpdatesListener(
        private val googleMap: GoogleMap,
        private val onLocationChangedListener: LocationSource.OnLocationChangedListener
    ) : OnLocationListener {

        override fun onLocation(location: Location) {
            val activity = this@MapHostFragment.activity
            if (activity != null) {
                JobManager.runMain(Runnable {
                    onLocationChangedListener.onLocationChanged(location)
                    this@MapHostFragment.moveMapCameraToCentre(activity, this@LocationUpdatesListener.googleMap)
                })
            }
        }

        /**
         * Reported locations are not used by the map.
         */
        override fun onLocationReported(location: Location) {}
    }

    internal fun cleanupMarkers() {
        // Clears everything drawn on the map, not only the markers added by addMarker.
        googleMap?.clear()
    }

    companion object {
        const val FRAGMENT_TAG = "MapHostFragment"
        private const val LOG_TAG = "MapWrapperFragment"
        private const val MAP_FRAGMENT_TAG = "MapFragmentTag"
        /**
         * Shared by the startup, button and location-update recentres.
         */
        private const val ZOOM_LEVEL = 15F
    }



}
