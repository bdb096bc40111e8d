/*
 * Adds "?a=1&b=2"-style pairs as query parameters; pieces without exactly one '=' are dropped, and
 * null returns the builder unchanged.
 */
@file:JvmName("UriUtilsKt")

package ae.mivovio.staysafe.stayathome.utils.uri

import android.net.Uri

fun Uri.Builder.appendQueryPath(path: String?) : Uri.Builder {
    return path?.let { str ->
        str.split("?", "&")
            .map { param -> param.split("=") }
            .filter { it.size == 2 }
            .fold(this) { builder, (key, value) -> builder.appendQueryParameter(key, value) }
    } ?: this
}
