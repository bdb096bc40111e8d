/*
 * Reads the UUID stored under device_id, and if it is empty, generates a random one and stores it,
 * so later calls return the same value.
 */
package ae.mivovio.staysafe.stayathome.utils.device

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.typeutils.orIfEmpty
import android.content.Context
import java.util.UUID

object DeviceUniqueId {
    fun getOrCreateStoredDeviceId(context: Context): String =
        Prefs.read(context, "device_id", "").orIfEmpty {
            UUID.randomUUID().toString().also { Prefs.write(context, "device_id", it) }
        }
}
