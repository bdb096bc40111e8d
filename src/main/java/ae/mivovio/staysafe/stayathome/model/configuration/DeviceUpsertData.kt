/*
 * Builds a JSON description of the user, device, OS and app capabilities and sends it to the
 * upsert endpoint. When a job handle from UpsertAggregator is given, the JSON is placed in that
 * handle and committed as the "Device" job, so it is merged into the batched request. Otherwise
 * the JSON is posted on its own through JobManager.
 */
package ae.mivovio.staysafe.stayathome.model.configuration

import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.device.DeviceUniqueId
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context
import android.os.Build
import org.json.JSONObject

class DeviceUpsertData {

    fun updateDetailsAndDevIdInBackend(context: Context, transaction: UpsertAggregator.JobHandle?) {
        val json = generateJson(context)

        // commit returns the handle itself, so this is null only when transaction is null, and any
        // non-null handle suppresses the direct post.
        val needToTransmitDirectly = transaction?.addJson(json)?.commit("Device") == null

        if (!needToTransmitDirectly) return

        JobManager.submit {
            HttpTransceiver().post(UriComposer.upsertUserUrl(), json.toString())
        }
    }

    private fun generateJson(context: Context): JSONObject {
        // Capabilities carries the AppCapabilities bit mask, and UserId is read from
        // ConfigurationStore each time this is called.
        return JsonBuilder(
            "UpdatePolicy" to 1,
            "Locale" to Localisation.languageCulture,
            "User" to JsonBuilder(
                "UserId" to ConfigurationStore.instance.userDetails.userId,
                "DeviceId" to DeviceUniqueId.getOrCreateStoredDeviceId(context),
                "InstalledVersion" to BuildDetails.name(),
                "PhoneModelName" to Build.MODEL,
                "OsVersion" to Build.VERSION.RELEASE,
                "Capabilities" to AppCapabilities.supportedCapabilities
            ),
            "OS" to JsonBuilder(
                "Platform" to "Android",
                "Build" to Build.VERSION.RELEASE
            ),
            "DeviceDetails" to JsonBuilder(
                "Make" to Build.BRAND,
                "Device" to Build.DEVICE,
                "Model" to Build.MODEL
            )
        ).get()
    }
}
