/*
 * Decides whether the app may communicate: either the permission profile allows routine
 * communication, or at least one exceptional cause such as SOS or BOOT is active. One shared
 * instance holds the set of active causes. setIsInExceptionalState changes that set, shutdown
 * clears it, and canCommunicateNow combines the set with the routine check. init stores false
 * under "AllowCommunicationOnRoutine" in Prefs when routine communication is denied, and shutdown
 * removes that key.
 */
package ae.mivovio.staysafe.stayathome.model.systemstate

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.storage.Prefs

import android.content.Context

import java.util.EnumSet

/**
 * Decides whether communication is allowed, either on routine or because of an exceptional cause.
 */
class IncommunicadoManager {
    enum class ExceptionalReasons {
        SOS, BOOT
    }

    /**
     * Starts empty; any member makes isInExceptionalState true.
     */
    var exceptionalCauses: EnumSet<ExceptionalReasons> = EnumSet.noneOf(ExceptionalReasons::class.java)

    companion object {
        private val instance = IncommunicadoManager()

        // Writes false only when routine communication is denied and the stored flag reads true,
        // which includes an absent key because the default is true. Prefs is otherwise left as it
        // is, and the shared instance is returned.
        fun init(context: Context): IncommunicadoManager {
            // check to see if one exists already
            if (!canCommunicateOnRoutine(context)) {
                if (!Prefs.read(context, "AllowCommunicationOnRoutine", true)) {
                    // do nothing
                } else {
                    Prefs.write(context, "AllowCommunicationOnRoutine", false)
                }
            }
            return instance
        }

        fun shutdown(context: Context): IncommunicadoManager {
            Prefs.clean(context, "AllowCommunicationOnRoutine")
            instance.exceptionalCauses.clear()
            return instance
        }

        // True only when all four parts of ConfigurationStore report themselves valid.
        val isBasicConfigurationValid: Boolean
            get() = with(ConfigurationStore.instance) {
                userDetails.isValid && orgConfigs.isValid && generalCfg.isValid() && getLocationPolicy().isValid
            }

        // For example, with routine communication denied but SOS active, this returns true.
        fun canCommunicateNow(context: Context): Boolean {
            try {
                return canCommunicateOnRoutine(context) || isInExceptionalState
            } catch (e: Exception) {
            }
            return false
        }

        // A null context, or any exception from the resolver, yields false.
        fun canCommunicateOnRoutine(context: Context?): Boolean {
            try {
                return context?.let { PermissionProfileResolver().allowCommunicationOnRoutine(it) } ?: false
            } catch (e: Exception) {
            }
            return false
        }

        private val isInExceptionalState: Boolean
            get() = instance.exceptionalCauses.isNotEmpty()

        // Set semantics make adding a cause that is already present, or removing one that is
        // absent, a no-op.
        fun setIsInExceptionalState(exceptionalCause: ExceptionalReasons, inExceptionalState: Boolean): IncommunicadoManager {
            if (inExceptionalState) {
                instance.exceptionalCauses.add(exceptionalCause)
            } else {
                instance.exceptionalCauses.remove(exceptionalCause)
            }
            return instance
        }
    }
}
