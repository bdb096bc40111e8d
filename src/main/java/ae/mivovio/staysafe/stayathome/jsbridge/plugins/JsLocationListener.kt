/*
 * Answers queued script location requests with the next location update. Callers queue a callback
 * context and call setFacade, which subscribes this listener to the facade once. Each onLocation
 * answers every queued context that is still open with one JSON object. It then unsubscribes when
 * the queue is empty, so a later request needs setFacade again.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import android.location.Location
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

class JsLocationListener : OnLocationListener {
    private var facade: LocationFacade? = null
    private val pendingLocationListeners = ConcurrentLinkedQueue<CallbackContext>()

    /**
     * Synchronized with reset, so subscribing and unsubscribing cannot interleave. While a facade
     * is set, further calls are ignored.
     */
    @Synchronized
    fun setFacade(facade: LocationFacade): JsLocationListener {
        if (this.facade == null) {
            facade.registerForLocationUpdates(this)
            this.facade = facade
        }

        return this
    }

    override fun onLocation(location: Location) {
        // The fixed-location flag comes from the current facade. If no facade is set, the flag is
        // null and is written as false.
        val json = locationToJson(location, facade?.isFixedLocation)

        // Drain the queue, answering every pending request that is still open
        do {
            val cb = pendingLocationListeners.poll()
            // Contexts that are already finished are dropped without an answer.
            if (cb != null && !cb.isFinished) {
                cb.success(json)
            }
        } while (cb != null)

        reset()
    }

    @Synchronized
    private fun reset() {
        // If a request was queued after the drain, the listener stays subscribed so that request
        // gets the next update.
        if (facade != null && pendingLocationListeners.isEmpty()) {
            LocationFacade.unregisterForLocationUpdates(this)
            this.facade = null
        }
    }

    fun queue(callbackContext: CallbackContext) {
        pendingLocationListeners.add(callbackContext)
    }

    override fun onLocationReported(location: Location) {
        // We don't really care
    }

    companion object {
        /**
         * Produces an object with a coords object holding latitude, longitude, accuracy and
         * altitude, plus timestamp and isFixedLocation, where a null flag is written as false.
         */
        fun locationToJson(location: Location, isFromFixedLocation: Boolean?): JSONObject {
            return JsonBuilder()
                    .add("coords", JsonBuilder().add("latitude", location.latitude).add("longitude", location.longitude).add("accuracy", location.accuracy.toDouble()).add("altitude", location.altitude))
                    .add("timestamp", location.time)
                    .add("isFixedLocation", isFromFixedLocation ?: false)
                    .get()
        }
    }
}
