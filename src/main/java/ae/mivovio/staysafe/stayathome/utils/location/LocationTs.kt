/*
 * Formats an epoch-millisecond value or a Date as "yyyy-MM-dd'T'HH:mm:ss" with no zone suffix,
 * using one lazily created SimpleDateFormat with the English locale and the default time zone.
 */
package ae.mivovio.staysafe.stayathome.utils.location

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LocationTs {
    fun format(ts: Long): String = isoStringFormatter.format(Date(ts))
    fun format(ts: Date): String = isoStringFormatter.format(ts)

    private val isoStringFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    }
}
