/*
 * Fans location events out to listeners held by the WeakRegister base, filed under two event keys:
 * call notifies them through onLocation and callOnSending through onLocationReported. Registering
 * and unregistering always touch both keys, so a listener gets both events or neither.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister

import android.location.Location

/**
 * Class to handle location callbacks and registration
 */
class LocationRegistrar : WeakRegister<OnLocationListener>() {

    companion object {
        private const val LOCATION_READOUT_EVENT = "LocationReadoutEvent"
        private const val LOCATION_SEND_EVENT = "LocationSendEvent"
    }

    fun register(listener: OnLocationListener) {
        register(LOCATION_READOUT_EVENT, listener)
        register(LOCATION_SEND_EVENT, listener)
    }

    fun call(location: Location) {
        getCallees(LOCATION_READOUT_EVENT).forEach { it.onLocation(location) }
    }

    fun callOnSending(location: Location) {
        getCallees(LOCATION_SEND_EVENT).forEach { it.onLocationReported(location) }
    }

    fun unregister(listener: OnLocationListener) {
        unregister(LOCATION_READOUT_EVENT, listener)
        unregister(LOCATION_SEND_EVENT, listener)
    }

}
