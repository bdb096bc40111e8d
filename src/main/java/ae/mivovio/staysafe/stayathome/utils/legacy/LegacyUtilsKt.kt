/*
 * Adds "lat,lon" under the tag, or returns the builder unchanged when location is null.
 */
@file:JvmName("LegacyUtilsKt")

package ae.mivovio.staysafe.stayathome.utils.legacy

import android.location.Location
import android.net.Uri

fun Uri.Builder.appendLatLon(tag: String, location: Location?) =
    location?.run { appendQueryParameter(tag, "${this.latitude},${this.longitude}")} ?: this
