/*
 * Converts between epoch milliseconds and UTC ISO-8601 text. Formatting always writes milliseconds
 * and a literal Z. Parsing tries the four ISO_FORMATS patterns in order and keeps the first one
 * that succeeds. iso2msec and msecOrIso2msec build on parseIso and turn empty or unparseable text
 * into INVALID_MS_TIME instead of null.
 */
package ae.mivovio.staysafe.stayathome.utils.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateHelpers {
    /**
     * Sentinel returned by iso2msec and msecOrIso2msec when no time can be read.
     */
    const val INVALID_MS_TIME = -1L

    private const val ISO_FORMAT_WITH_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val ISO_FORMAT_WITHOUT_MS = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    private const val ISO_FORMAT_WITH_MS_NO_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    private const val ISO_FORMAT_WITHOUT_MS_NO_Z = "yyyy-MM-dd'T'HH:mm:ss"

    private val ISO_FORMATS = arrayOf(
        ISO_FORMAT_WITH_MS,
        ISO_FORMAT_WITHOUT_MS,
        ISO_FORMAT_WITH_MS_NO_Z,
        ISO_FORMAT_WITHOUT_MS_NO_Z
    )

    private val UTC_TIME_ZONE = TimeZone.getTimeZone("UTC")

    @JvmStatic
    fun formatIso(timeStamp: Long): String = formatIso(Date(timeStamp))

    private fun formatIso(date: Date): String {
        val sdf = SimpleDateFormat(ISO_FORMAT_WITH_MS, Locale.US)
        sdf.timeZone = UTC_TIME_ZONE
        return sdf.format(date)
    }

    /** Returns null if the date could not be parsed with any of the ISO formats. */
    @JvmStatic
    fun parseIso(dateAsStr: String?): Date? = when {
        dateAsStr.isNullOrEmpty() -> null

        else -> ISO_FORMATS.fold(null as Date?) { date, isoFormat ->
            if (date != null) date else try {
                SimpleDateFormat(isoFormat, Locale.getDefault()).apply {
                    timeZone = UTC_TIME_ZONE
                }
                    .parse(dateAsStr)
            } catch (e: Exception) {
                null
            }
        }
    }

    @JvmStatic
    fun iso2msec(isoDate: String?): Long =
        (if (isoDate == null || isoDate.isBlank()) null else parseIso(isoDate)?.time) ?: INVALID_MS_TIME

    /**
     * Epoch milliseconds as a toJson wrote them back, or ISO text as the server sends it (see iso2msec).
     */
    @JvmStatic
    fun msecOrIso2msec(text: String): Long = text.toLongOrNull() ?: iso2msec(text)
}
