/*
 * Reads, watches and uploads the user's dynamic statuses. getData returns the status list held by
 * ConfigurationStore, or an empty list when none is loaded. register and unregister attach
 * listeners to the "DynamicStatusesChanged" event on the store's registrar. sendStatus optionally
 * gets a location and builds a JSON body from the user id, the status record and that location. It
 * posts the body through HttpTransceiver and returns the resulting HttpRetcode.
 */
package ae.mivovio.staysafe.stayathome.model.dynamic_statuses

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.DynamicStatuses
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.content.Context
import kotlin.math.max

class DynamicStatusesModel {
    fun getData(): ArrayList<DynamicStatuses.StatusRecord> {
        return ConfigurationStore.getInstance().dynamicStatusesData?.statuses ?: ArrayList()
    }

    fun unregister(listener: Runnable) {
        ConfigurationStore.getInstance().registrar.unregister("DynamicStatusesChanged", listener)
    }

    fun register(listener: Runnable) {
        ConfigurationStore.getInstance().registrar.register("DynamicStatusesChanged", listener)
    }

    fun sendStatus(context: Context, data: DynamicStatuses.StatusRecord): HttpRetcode {
        val config = ConfigurationStore.getInstance()
        val locHandler = LocationFacade.get(context)
        // A location is requested only when the permission profile allows sending locations and
        // the location is not fixed; otherwise it is null and all location fields are left out of
        // the body.
        val location = if (PermissionProfileResolver(config.userDetails).maySendLocations() && !locHandler.isFixedLocation) locHandler.blockingRequestLocation(5000L) else null

        // @formatter:off
        // Post: user/SetMobileUserDynamicStatus/json/#org/#org
        // { "UserId", "StatusId", "UserText", "LocationAge", "Lat", "Lng", "Accuracy" }

        val json = JsonBuilder(
                "UserId" to config.userId,
                "StatusId" to (data.id?.toIntOrNull() ?: -1)
        ).apply {
            location?.apply {
                add(
                        "LocationAge" to max(0L, TimeCalc.secSince(time)),
                        "Lat" to latitude,
                        "Lng" to longitude,
                        "Accuracy" to accuracy.toInt()
                )
            }
            // UserText is sent only when it is non-empty; null and "" both leave the key out.
            if (!data.userText.isNullOrEmpty()) {
                add("UserText" to data.userText)
            }
        }.toString()

        return HttpTransceiver().post(UriComposer().appendPath("user/SetMobileUserDynamicStatus/json/#org/#org").build().toString(), json)
    }
}
