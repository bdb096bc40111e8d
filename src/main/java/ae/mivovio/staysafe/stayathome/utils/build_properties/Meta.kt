package ae.mivovio.staysafe.stayathome.utils.build_properties

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Reads the app's manifest meta-data. A null context gives an empty Bundle, and a manifest without
 * meta-data leaves bundle null. In both cases every lookup returns null.
 */
class Meta(ctx: Context?) {

    companion object {
        const val CONCEAL_COMMUNICATION_TAB  = "conceal_communication_tab"
        const val CONCEAL_PTT_INCIDENT      = "conceal_ptt_incident"

        // Firebase APP IDs
        const val APP_VOICE_LAYER_FIREBASE_APP_ID       = "app_voice_layer_firebase_app_id"
        const val APP_VOICE_LAYER_FIREBASE_API_KEY      = "app_voice_layer_firebase_api_key"
    }

    private val bundle : Bundle?

    init {
        bundle =
            if (ctx != null)
                ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)?.metaData
            else Bundle()
    }


    /**
     * Only a stored Boolean true counts; a string "true" or a missing key gives false.
     */
    fun getFlag(key : String) : Boolean = get(key) == true

    operator fun get(key : String) : Any? = bundle?.get(key)

    fun getString(key : String) = bundle?.getString(key)
}
