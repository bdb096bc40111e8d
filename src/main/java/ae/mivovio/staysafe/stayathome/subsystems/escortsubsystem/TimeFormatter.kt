/*
 * Function object that formats a millisecond timestamp as HH:mm:ss.
 */
package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Format time for UI display.
 */
internal object TimeFormatter : (Long) -> String {
    override fun invoke(millis: Long): String {
        // A new formatter per call means no SimpleDateFormat is shared between callers. The
        // default time zone applies.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(millis))
    }
}
