/*
 * Builds request URLs of the form server/api/<languageCulture>/..., with the server taken from the
 * constructor argument or else from the configuration store. The init block reads the server, org
 * id and user id once, when the object is created. commonUrlBuilder makes the base path that the
 * other builders extend. appendPath swaps the "#uid" and "#org" placeholders for the stored ids.
 * Each companion helper creates a new instance per call, so it reads the configuration as it is at
 * that moment.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.uri.UriUtils

import android.net.Uri

class UriComposer(serverDetails: ServerDetails?) {

    private val serverUri: Uri
    private val userId: Long?
    private val orgId: Long?

    /**
     * Use server, org id and user id from configuration store.
     */
    constructor() : this(null)

    init {
        val configurationStore = ConfigurationStore.instance
        // An explicit serverDetails wins in both branches. When the stored details are invalid,
        // both ids stay null, so any later "#uid" or "#org" placeholder throws.
        if (configurationStore.serverDetails.isValid) {
            serverUri = serverDetails?.uri ?:
                    configurationStore.serverDetails.uri ?: UriUtils.NOWHERE_URI
            orgId = configurationStore.orgId
            userId = configurationStore.userId
        } else {
            serverUri = serverDetails?.uri ?: UriUtils.NOWHERE_URI
            orgId = null
            userId = null
        }
    }

    /**
     * Segments go through appendEncodedPath, so they must already be encoded and may contain "/".
     * No placeholder substitution is done here.
     */
    fun builderWithSegments(vararg extraSegments: String): Uri.Builder {

        val builder= commonUrlBuilder()

        for (segment in extraSegments) {
            builder.appendEncodedPath(segment)
        }

        return builder
    }

    /**
     * Joining with "/" and then splitting in appendPath means placeholders are replaced and each
     * part is encoded. For example, ("User", "#uid") with userId 7 gives .../User/7.
     */
    fun composeUrl(vararg extraSegments: String): String {
        return appendPath(extraSegments.joinToString("/")).toString()
    }

    fun commonUrlBuilder(): Uri.Builder {
        return serverUri.buildUpon()
            ?.appendPath("api")
            ?.appendPath(Localisation.languageCulture) ?:
        Uri.Builder()
    }

    /**
     * Return server url with common parts prepended, i.e. schema://server/api/locale
     * before the rest of the URL. E.g. http://server:port/api/locale/...
     */
    fun appendPath(path: String): Uri.Builder {
        val builder = commonUrlBuilder()
        // Trailing empty parts are dropped, so "a/b/" appends only a and b.
        for (part in path.split("/".toRegex()).dropLastWhile { it.isEmpty() }) {
            when (part) {
                "#uid" -> builder.appendPath(
                    userId?.toString() ?: throw RuntimeException("No UID")
                )
                "#org" -> builder.appendPath(
                    orgId?.toString() ?: throw RuntimeException("No OID")
                )
                else -> builder.appendPath(part)
            }
        }
        return builder
    }

    /**
     * With orgId 12, this yields .../api/<culture>/User/UpsertUser/json/12/12.
     */
    fun composeUpsertUrlBuilder(): Uri.Builder {
        // Org id, twice
        return appendPath("User/UpsertUser/json/#org/#org")
    }

    companion object {

        fun commonUrl(): String {
            return UriComposer().commonUrlBuilder().build().toString()
        }

        fun upsertUserUrl(): String {
            return UriComposer().composeUpsertUrlBuilder().build().toString()
        }
    }
}
