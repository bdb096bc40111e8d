/*
 * Helpers on android.location.Location for logging, age, comparison and formatting. A custom
 * timestamp is kept in the location's extras Bundle under "RealTimeStamp", and safeExtras creates
 * that Bundle on demand before the setter writes to it.
 */
package ae.mivovio.staysafe.stayathome.utils.location

import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.LocationDriver
import ae.mivovio.staysafe.stayathome.utils.arithmetics.asFixed
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty

import android.location.Location
import android.os.Bundle

/**
 * Reads -1 when there are no extras or the key is absent.
 */
var Location.realTimeStamp: Long
    get() = extras?.getLong("RealTimeStamp", -1L) ?: -1L
    set(value) {
        val extras = this.safeExtras
        extras.putLong("RealTimeStamp", value)
    }

/**
 * Returns the existing extras, or assigns a new empty Bundle to the location first and returns
 * that.
 */
val Location.safeExtras: Bundle
    get() {
        var extras = this.extras
        if (extras == null) {
            extras = Bundle()
            this.extras = extras
        }
        return extras
    }

fun Location.describeForLog(): String {
    return "provider=$provider, lat=$latitude, lon=$longitude, acc=${accuracy}m t=${LocationTs.format(time)} age=${ageMs()} real=${LocationDriver.isRealLocation(this)}"
}

/**
 * A null receiver skips the age calculation, and the null result goes to orIfNullOrEmpty with
 * "Genesis".
 */
fun Location?.ageStr(): String {
    return this?.let { it.ageMs().toString() }.orIfNullOrEmpty("Genesis")
}

/**
 * The time is compared against the wall clock, so a fix stamped 500 ms in the future yields -500.
 */
fun Location.ageMs(): Long {
    return System.currentTimeMillis() - time
}

/**
 * Uses exact double equality with no tolerance, so points a millimetre apart count as different.
 */
fun Location.isSamePointAs(other: Location?): Boolean {
    return other != null &&
            this.latitude == other.latitude &&
            this.longitude == other.longitude
}

fun Location.presentAsFixedPoint(separator: String = ", "): String =
    asFixed(this.latitude, 4) + separator + asFixed(this.longitude, 4)

/**
 * The bounds are inclusive; a NaN coordinate fails every comparison, so the result is false.
 */
fun Location.isValid(): Boolean {
    return this.longitude >= -360.0 && this.longitude <= 360.0 &&
            this.latitude >= -180.0 && this.latitude <= 180.0
}
