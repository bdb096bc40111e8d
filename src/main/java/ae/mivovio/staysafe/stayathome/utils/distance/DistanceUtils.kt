/*
 * Formats a distance in meters as localized text. It uses the requested unit system, or the one
 * for the current language culture when none is given. Metric switches to kilometers from 1000 m
 * up. Any other system switches to miles from 1609.34 m up and uses feet below that.
 */
package ae.mivovio.staysafe.stayathome.utils.distance

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import android.content.res.Resources
import androidx.annotation.StringRes

private const val M_PER_KM = 1000.0F
private const val M_PER_FT = 0.3048F
private const val M_PER_MIL = 1609.34F

object DistanceUtils {
    fun distanceText(
        resources: Resources,
        requestedUnitSystem: Localisation.UnitSystem?,
        distanceMeters: Double
    ): String = resources.run {
        // The value is truncated, not rounded: 1999 m metric is 1.999 km and shows as 1, and 500 m
        // otherwise is about 1640.4 ft and shows as 1640.
        fun f(@StringRes fmt: Int, n: Double) = getStr(fmt, n.toInt())

        (requestedUnitSystem ?: Localisation.unitSystem(Localisation.languageCulture)).let { unitSystem ->
            when (unitSystem) {
                Localisation.UnitSystem.METRIC -> when {
                    distanceMeters >= M_PER_KM -> f(R.string.kilometers, distanceMeters / M_PER_KM)
                    else -> f(R.string.meters, distanceMeters)
                }

                else -> when {
                    distanceMeters >= M_PER_MIL -> f(R.string.mile, distanceMeters / M_PER_MIL)
                    else -> f(R.string.ft, distanceMeters / M_PER_FT)
                }
            }
        }
    }
}
