package ae.mivovio.staysafe.stayathome.utils.connectivity

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.UpsertAggregator
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.TransactionCallbacks
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports the wlan0 hardware address to the upsert endpoint once location and Wi-Fi state
 * permissions are granted.
 */
class NetworkAdaptersManager {
    private val registeredToPermissions = AtomicBoolean(false)
    private val permissionListener = OnPermission()

    inner class OnPermission : PermissionManager.Listener {
        // Held weakly so the listener registered with PermissionManager does not keep the context
        // alive.
        var contextRef: WeakReference<Context>? = null

        override fun granted(permission: PermissionManager.Permission) {
            contextRef?.get()?.let { context ->
                JobManager.submitOffMain(Runnable {
                    sendMacToServer(context = context, transaction = null, forceSend = false)
                })
            }
        }
        override fun denied(permission: PermissionManager.Permission) {}
    }

    /**
     * Returns only the permissions still missing. An empty set means the address can be read.
     */
    private fun requestedPermissionsForMac(context: Context): Set<PermissionManager.Permission> {
        return listOf(PermissionManager.Permission.LOCATION, PermissionManager.Permission.ACCESS_WIFI_STATE)
            .filter {
                ContextCompat.checkSelfPermission(context, it.actualName) != PackageManager.PERMISSION_GRANTED
            }.toSet()
    }

    /**
     * Formats bytes as uppercase hex pairs: 0x0A, -1 gives "0A:FF". Returns "" when there is no
     * wlan0 interface or on any exception.
     */
    private fun getMacAddressSync(): String {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstOrNull { networkInterface -> networkInterface.name.startsWith("wlan0", true) }
                ?.hardwareAddress
                ?.joinToString(":") { "%02X".format(it) } ?: ""

        } catch (exception: Exception) {
            exception.printStackTrace()
            Log.d(LOG_TAG, "$exception")
            return ""
        }
    }

    private fun postMacAddress(context: Context, mac: String, transaction: UpsertAggregator.JobHandle?, onlyIfOlderThan: Long): Boolean {
        // The length check rejects the "" failure value and makes the substring calls below safe.
        // Long.MIN_VALUE lets any elapsed time pass.
        if (mac.length > 6 && TimeCalc.msSince(Prefs.read(context, LAST_REPORTED_MAC_ADDRESS, -1L)) >= onlyIfOlderThan) {
            val json = JsonBuilder()
                .add("UpdatePolicy", 1)
                .add(
                    "User",
                    JsonBuilder()
                        .add("MacAddress", mac)
                        .add("UserId", ConfigurationStore.getInstance().getUserId())
                )
                .get()

            // The JSON joins the aggregated upsert. Only the direct post below records the report
            // time.
            if (transaction != null) {
                transaction
                    .addJson(json)
                    .addCallbacks(object : TransactionCallbacks {
                        override fun onSuccess(retcode: HttpRetcode) {
                            val lastSix = mac.substring(mac.length - 6)
                            Log.d(LOG_TAG, "Mac address ******$lastSix Reported")
                        }

                        override fun onFinalError(error: HttpRetcode) {}
                        override fun onSingleError(error: HttpRetcode) = false
                    })
                    .commit(LOG_TAG)
            } else {
                val httpTransceiver = HttpTransceiver()
                val response = httpTransceiver.post(UriComposer().composeUpsertUrlBuilder().toString(), json.toString())
                // The time is left unrecorded, so the next call tries again.
                if (!response.isSuccess) {
                    Log.d(LOG_TAG, "Failed to report mac address to the server")
                    return false
                }
                Prefs.write(context, LAST_REPORTED_MAC_ADDRESS, TimeCalc.currMs())
                val lastFour = mac.substring(mac.length - 4)
                Log.d(LOG_TAG, "Mac address ********$lastFour Reported")
            }
            return true
        } else {
            // Every path that receives a transaction commits it, including skips.
            transaction?.commit("$LOG_TAG - skipped")
        }
        return false
    }

    fun sendMacToServer(context: Context, transaction: UpsertAggregator.JobHandle?, forceSend: Boolean = false) {
        val neededPermissions = requestedPermissionsForMac(context)

        if (neededPermissions.isEmpty()) {
            // Unless forced, the address is reported at most once every ten minutes
            postMacAddress(context = context, mac = getMacAddressSync(), transaction = transaction, onlyIfOlderThan = if (forceSend) Long.MIN_VALUE else 10*60*1000)
        } else {
            // Registers the listener only once per instance. Each registration points it at the
            // current context.
            if (registeredToPermissions.compareAndSet(false, true)) {
                neededPermissions.forEach {
                    PermissionManager.getInstance().register(context, it, permissionListener.apply {
                        contextRef = WeakReference(context)
                    })
                }
            }
            transaction?.commit(LOG_TAG)
        }
    }

    /**
     * Clears the singleton, so the next create() builds a fresh instance.
     */
    fun shutdown() {
        PermissionManager.getInstance().unregister(permissionListener)
        permissionListener.contextRef = null
        instance = null
    }

    companion object {
        private const val LAST_REPORTED_MAC_ADDRESS = "LastReportedMacAddress"
        private const val LOG_TAG = "MACPRINT"
        private var instance: NetworkAdaptersManager? = null

        fun create(): NetworkAdaptersManager {
            if (instance == null) {
                instance = NetworkAdaptersManager()
            }
            return instance!!
        }
    }
}
