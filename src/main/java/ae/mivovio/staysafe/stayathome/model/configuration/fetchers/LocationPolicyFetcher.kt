/*
 * Fetches the organization's location settings with one GET and, on success, stores them in
 * ConfigurationStore as GPS policy data. A failed request leaves the stored policy as it was.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.fetchers

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

class LocationPolicyFetcher(private val context: Context) {

    fun fetchGpsPolicy(): LocationPolicyFetcher {
        Log.v("GPSPolicy", "Fetching GPS policies from the server")

        val requestUri = UriComposer().appendPath("Locations/GetOrgLocationSettings/json/#org/#org").toString()
        val httpRetcode: HttpRetcode = HttpTransceiver().get(requestUri)
        if (httpRetcode.isSuccess) {
            ConfigurationStore.getInstance().setGpsPolicyData(
                    context,
                    LocationPolicyData().fromJson(httpRetcode.dataAsJson),
                    true
            )
        }

        // Only this is returned, not the outcome, so callers must read ConfigurationStore to learn
        // whether new data arrived.
        return this
    }

}
