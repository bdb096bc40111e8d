package ae.mivovio.staysafe.stayathome.utils.build_properties

import ae.mivovio.staysafe.stayathome.model.authentication.Authentication
import ae.mivovio.staysafe.stayathome.model.authentication.legacy.LegacyImport
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.Context

object BuildCompatibility {

    private const val CREDENTIAL_VERSION = "CredentialGeneration"
    private const val CURRENT_CREDENTIAL_VERSION = 3

    private const val PREV_VERSION_PREF_KEY = "PREV_VERSION"


    /** Check if we are compatible
     *  All of the following requirements need to be fulfilled
     *  1) Credential version needs to be current
     *  2) Previous app version (stored in shared prefs) needs to be at least 4100
     *  */
    fun isCompatible(context: Context): Boolean {
        // Both keys default to 0 when absent, so a fresh install, or one where markCurrentVersion
        // never succeeded, reads as incompatible.
        return  (CURRENT_CREDENTIAL_VERSION == Prefs.read(context, CREDENTIAL_VERSION, 0)) &&
                (        4100        <= Prefs.read(context, PREV_VERSION_PREF_KEY, 0)    )
    }

    /**
     * Marks the current version code to indicate this is the installed version
     * */
    fun markCurrentVersion(context: Context) {
        try {
            Prefs.write(context, PREV_VERSION_PREF_KEY, BuildDetails.number())
            Prefs.write(context, CREDENTIAL_VERSION, CURRENT_CREDENTIAL_VERSION)
        } catch (ex : Exception) { // Intentionally left blank
        }
    }

    /**
     * Tries to migrate from any existing version codes, this is just a forwarder to update logic
     * */
    fun migrateFromLegacy(context: Context): Boolean {
        val isMigrated = try {
            val authentication = Authentication(context)
            // Prefs migration, version marking and cleanup run only when the credential migration
            // reports success. Any exception from these steps yields false.
            authentication.migrateIfPossible().also {
                if (it) {
                    LegacyImport.migratePrefs(context)
                    // The version is marked before old traces are removed.
                    markCurrentVersion(context)
                    LegacyImport.cleanupOldVersionTraces(context)
                }
            }
        } catch (ex: Exception) {
            Log.printStackTrace(ex)
            false
        }
        return isMigrated
    }
}
