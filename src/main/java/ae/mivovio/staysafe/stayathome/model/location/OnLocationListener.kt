/*
 * Receives location readouts via onLocation and reported locations via onLocationReported.
 */
package ae.mivovio.staysafe.stayathome.model.location

import android.location.Location

/**
 * Listener for location callbacks
 */
interface OnLocationListener {
    fun onLocation(location: Location)
    fun onLocationReported(location: Location)
}
