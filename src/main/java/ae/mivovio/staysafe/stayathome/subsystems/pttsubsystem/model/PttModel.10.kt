package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens.PttChannelMode
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import android.content.Context
import android.net.Uri
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorConfiguration
import io.wellanor.wellanorSdk.WellaNorNotificationToken
import java.net.MalformedURLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class PttModel private constructor() {

    private val deferredVlInstance = CompletableDeferred<WellaNorClient>()

    companion object {
        const val TAG = "PttModel"

        // Group 1: the reserved channel prefix, group 2: the group name
        internal val groupReservedRegex = Regex("^_*(CustomPtt[0-9A-Za-z]*)_(.+)")

        var coroutine: Cor? = null

        val lifeCycleHandler = SimpleStrongRegistrar<LifeCycleData>()
        private var pttModel: PttModel? = null
        fun getInstance(): PttModel = pttModel ?: PttModel().also { pttModel = it }

        fun extractGroupName(wellaNorChannelName: String): String {
            // A name like "_CustomPtt_Team" yields "Team". A name that does not match, or has
            // nothing after the prefix's underscore, is returned unchanged.
            return ((groupReservedRegex.matchEntire(wellaNorChannelName) ?: return wellaNorChannelName).groupValues.getOrNull(2) ?: return wellaNorChannelName)
        }

        fun channelType(wellaNorChannelName: String): PttChannelMode {
            // The prefix stops at the first underscore. "CustomPtt" maps to CHAT,
            // "CustomPttIncident" to INCIDENTS, and any other prefix or unmatched name to GROUP.
            return when((groupReservedRegex.matchEntire(wellaNorChannelName) ?: return PttChannelMode.GROUP).groupValues.getOrNull(1)) {
                "CustomPtt" -> PttChannelMode.CHAT
                "CustomPttIncident" -> PttChannelMode.INCIDENTS
                else -> PttChannelMode.GROUP
            }
        }

        internal suspend fun instantiateWellaNor(context: Context): WellaNorClient? {
            try {
                val cfg = ConfigurationStore.getInstance().generalCfg
                val wellaNorConfig = cfg.get(GeneralData.Keys.VOICE_LAYER_URL) ?: throw CaughtException("Config is missing")
                // A "v1" path segment is appended, so a base ending in "/api" becomes
                // ".../api/v1".
                var wellaNorPath = Uri.parse(wellaNorConfig).buildUpon().appendPath("v1").toString()

                // Trim surrounding whitespace from the URL
                wellaNorPath = RegExpFind.find("^\\s*(\\S.*\\S)\\s*$", wellaNorPath) ?: wellaNorPath

                // Create client
                val vlConfig = WellaNorConfiguration(
										wellaNorPath,
										cfg.get(GeneralData.Keys.VOICE_LAYER_APP_ID),
										cfg.get(GeneralData.Keys.VOICE_LAYER_MOBILE_KEY),
										cfg.get(GeneralData.Keys.VOICE_LAYER_MOBILE_SECRET)
                )
                WellaNorClient.Initialize(context, vlConfig)
                // Give the client a moment after initialization
                delay(100)
                Log.d(TAG, "VL instantiated successfully")
                val vlInstance = WellaNorClient.getInstance()
                // The deferred is completed only if the singleton already exists. Otherwise
                // waiters on it are never released by this call.
                pttModel?.deferredVlInstance?.complete(vlInstance)
                return vlInstance
            } catch (me: MalformedURLException) {
                Log.w(TAG, "Could not init the client")
                // Only a malformed URL cancels the deferred. A missing URL setting throws
                // CaughtException, which propagates to the caller.
                pttModel?.deferredVlInstance?.cancel()
                return null
            }
        }

        suspend fun makeSureVlInstantiated(context: Context): WellaNorClient? {
            var instance: WellaNorClient? = null
            try {
                if (WellaNorClient.isInitialized()) {
                    return WellaNorClient.getInstance()
                } else {
                    // The client is initialized on the Main dispatcher.
                    instance = withContext(Dispatchers.Main) {
                        instantiateWellaNor(context)
                    }
                    if (instance == null) {
                        getInstance().markInitError(context)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including missing configuration, is logged and yields null
                // without calling markInitError.
                Log.w(TAG, "VL instantiation fails on $e")
            }
            return instance
        }

        fun registerFirebaseToken(wellaNorNotificationToken: WellaNorNotificationToken) {
            // Registration runs as a login task, so the token is sent only once that task is
            // executed.
            getInstance().addOnLoginTask("registerFirebaseToken") {
                safeVlInstance()?.registerNotificationToken(wellaNorNotificationToken)
            }
        }

        // This returns null unless PTT or SOS PTT use is permitted and the client is already
        // initialized. It never initializes the client.
        internal fun safeVlInstance() = if ((PermissionProfileResolver().isAllowedToUsePtt() || PermissionProfileResolver().isAllowedToUsePttInSos()) && WellaNorClient.isInitialized()) WellaNorClient.getInstance() else null

        data class LifeCycleData(val context: Context, val isActive: Boolean)
    }

}
