/*
 * Joins all of an Address's lines with ", ", or falls back to the country name and coordinates
 * when it has no lines.
 */
package ae.mivovio.staysafe.stayathome.utils.location

import android.location.Address

class AddressLine(val address: Address) {
    fun asString(): String {
        return if (address.maxAddressLineIndex >= 0)
            (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
        else
            "${address.countryName} (${address.latitude}, ${address.longitude})"
    }
}
