/*
 * Lets the user pick a map coordinate and hands it to a suspended coroutine. requestCoordinate
 * puts the start point and zoom into the fragment's arguments and passes the fragment to
 * createFragment to be shown. It then suspends until the fragment reports a confirmed position, or
 * until the fragment is destroyed, which yields null. Once the map is loaded, each tap or long
 * press moves a single marker, whose title is later replaced by a geocoded address. The apply
 * button or a tap on the info window reports the marker position through onLastTap.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.mappicker

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines

import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay

/**
 * Formats both axes to the same precision, so with 3 a latitude of 25.20489 prints as 25.205;
 * String.format uses the default locale for the decimal separator.
 */
internal fun LatLng.decimalStr(decimalPositions: Int) = String.format("%.${decimalPositions}f, %.${decimalPositions}f", latitude, longitude)

class MapPicker : Fragment() {

    companion object {
        const val LAT_LNG_EXTRA = "LatLon"
        const val INITIAL_ZOOM_EXTRA = "Zoom"

        suspend fun requestCoordinate(createFragment: (Fragment) -> Unit, aboutLocation: LatLng, initialZoomLevel: Float = 16f): LatLng? {
            return suspendCoroutine { p ->
                val oneShotCont = OneShotContinuation(p)
                val mapPickerFragment = MapPicker()
                mapPickerFragment.arguments = Bundle().apply {
                    putParcelable(LAT_LNG_EXTRA, aboutLocation)
                    putFloat(INITIAL_ZOOM_EXTRA, initialZoomLevel)
                }
                // Resumes with null when the fragment is destroyed before any confirmation; after
                // a confirmation this call does nothing.
                mapPickerFragment.lifecycle.addObserver(object : LifecycleObserver {
                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    fun onDestroy() {
                        oneShotCont.resume(null)
                    }
                })
                mapPickerFragment.onLastTap = { gp ->
                    gp?.apply {
                        oneShotCont.resume(this)
                    }
                }
                // createFragment has to attach the fragment; a fragment that is never attached is
                // never destroyed, so the coroutine would stay suspended.
                createFragment(mapPickerFragment)
            }
        }
    }

    private var lastTap: LatLng? = null
    internal var marker: Marker? = null
    var onLastTap: (LatLng) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.map_picker_layout, container, false)

        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync {
            onMapReady(it)
        }
        launchUI {
            delay(400)
            KeyboardUtils.hideKeyboard(activity)
        }
        return root
    }

    private fun onMapReady(googleMap: GoogleMap) {
        // requestCoordinate always sets both keys. With no arguments at all, the map starts at 0,0
        // with zoom 2; with arguments but no zoom key, the zoom is 15.
        val initialGp = arguments?.getParcelable(LAT_LNG_EXTRA) ?: LatLng(0.0, 0.0)
        val initialZoom = arguments?.getFloat(INITIAL_ZOOM_EXTRA, 15f) ?: 2f
        setMapTo(googleMap, initialGp, initialZoom)
        setupMarker(googleMap, initialGp)
        googleMap.setOnMapLongClickListener { gp -> setupMarker(googleMap, gp) }
        googleMap.setOnMapClickListener { gp -> setupMarker(googleMap, gp) }
        // Confirming does nothing while there is no marker; otherwise it records the position and
        // reports it.
        view!!.findViewById<ImageButton?>(R.id.mapPickerApplyCoordinate)?.setOnClickListener {
            marker?.position?.apply {
                lastTap = this
                onLastTap(this)
            }
        }
    }

    private fun setupMarker(googleMap: GoogleMap, gp: LatLng) {
        // Drops the previous marker first, so at most one marker is on the map.
        marker?.remove()
        val coordinate = gp.decimalStr(3)
        val marker = googleMap.addMarker(MarkerOptions().position(gp).title(AppLangaCache.str(R.string.coordinate)).snippet(coordinate))
        marker.showInfoWindow()
        this.marker = marker
        // Replace the title with the reverse-geocoded address once it is known
        launchUI {
            JMCoroutines.withContext {
                Geocoder(activity).getFromLocation(gp.latitude, gp.longitude, 1)
            }?.getOrNull(0)?.apply {
                // Puts every address line, 0 through maxAddressLineIndex, into the title, one per
                // line.
                this@MapPicker.marker?.title = (0..this.maxAddressLineIndex).map { this.getAddressLine(it) }.joinToString("\n")
                this@MapPicker.marker?.showInfoWindow()
            }
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(gp))
        // Replaced on each marker change; it reports the position without updating lastTap.
        googleMap.setOnInfoWindowClickListener {
            this.marker?.position?.let(onLastTap)
        }
    }

    // Leaves out zoomLevel to keep the current zoom.
    private fun setMapTo(googleMap: GoogleMap, coordinates: LatLng, zoomLevel: Float = googleMap.cameraPosition.zoom) {
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(coordinates, zoomLevel)))
    }

    private class OneShotContinuation<in T>(private var continuation: Continuation<T>?) {

        /**
         * Clears the stored continuation after the first resume, so every later call does nothing.
         */
        fun resume(value: T) {
            continuation?.apply {
                this.resume(value)
                continuation = null
            }
        }
    }
}
