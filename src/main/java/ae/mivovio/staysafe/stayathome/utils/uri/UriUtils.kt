/*
 * Helpers that re-encode URI path segments, spot the placeholder nowhere scheme, and test a URI
 * for null or empty.
 */
package ae.mivovio.staysafe.stayathome.utils.uri

import android.net.Uri
import java.net.URLEncoder

object UriUtils {
    /*
    Encoding unicode Uris
    */
    fun encodeUnicodeUri(sourceUri: String?): String? {
        return try {
            val uri = Uri.parse(sourceUri)
            val builder = uri.buildUpon()
            // Empties the path, then re-adds each decoded segment encoded by URLEncoder, which
            // turns spaces into '+'; buildUpon keeps the query and fragment.
            builder.path("")
            uri.pathSegments.forEach {
                builder.appendEncodedPath(URLEncoder.encode(it, "utf-8"))
            }
            builder.build().toString()
        } catch (e : Exception) {
            sourceUri
        }
    }

    val NOWHERE_URI: Uri = Uri.parse("nowhere://")

    fun nowhereUri(uri: String) = uri.startsWith(NOWHERE_URI.toString())

    /*
    Check if Uri is valid
    */
    fun isValid(uri : Uri?) : Boolean {
        return uri != null && uri != Uri.EMPTY
    }
}
