package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager

/**
 * Hands the location and beacon readouts that reach the shell service to the location stack.
 */
class LocationReadoutDelegate {

    /**
     * A readout sends its location; a silent readout only warms the providers up; a watchdog
     * trigger asks for the best location now and sends it.
     */
    fun onLocation(context: Context, intent: Intent?) {
        when (intent?.action) {
            CommonConsts.Actions.LOCATION_READOUT ->
                extractLocation(intent)?.let { LocationFacade.reportNewLocation(context, it, true) }
                    ?: Log.v(LOG_TAG, "Location readout without a location")
            CommonConsts.Actions.LOCATION_NO_SEND_READOUT ->
                Log.v(LOG_TAG, "Silent location readout: ${extractLocation(intent) != null}")
            CommonConsts.Actions.GPS_TRIGGER_READOUT -> {
                Log.v(LOG_TAG, "Location watchdog: ${intent.getStringExtra("tag")}")
                LocationFacade.get(context).sendBestLocation()
            }
        }
    }

    fun onBeaconReadout(context: Context, intent: Intent) {
        LocationFacade.reportNewBeaconResult(context, intent)
    }

    fun resetBeacons(context: Context) {
        LocationFacade.resetBeacons(context)
    }

    /** The platform's location providers put the location under [LocationManager.KEY_LOCATION_CHANGED] */
    private fun extractLocation(intent: Intent): Location? =
        intent.extras?.get(LocationManager.KEY_LOCATION_CHANGED) as? Location

    companion object {
        private const val LOG_TAG = "LocationReadout"
    }
}
