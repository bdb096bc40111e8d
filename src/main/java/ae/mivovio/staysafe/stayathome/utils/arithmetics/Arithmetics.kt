package ae.mivovio.staysafe.stayathome.utils.arithmetics

import android.graphics.PointF
import java.util.Locale

/**
 * The value with exactly `decimals` digits after a '.' decimal point, whatever the device locale.
 */
fun asFixed(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

fun distanceTo(a: PointF, b: PointF): Float = PointF.length(a.x - b.x, a.y - b.y)
