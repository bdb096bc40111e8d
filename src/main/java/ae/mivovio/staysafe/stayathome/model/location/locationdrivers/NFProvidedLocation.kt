/*
 * Extends an Android Location, built as a copy of another fix or from a provider name, with a flag
 * marking it as a real location.
 */
package ae.mivovio.staysafe.stayathome.model.location.locationdrivers

import android.location.Location

open class NFProvidedLocation : Location {
    constructor(l: Location) : super(l)

    constructor(provider: String) : super(provider)

    open var isRealLocation: Boolean = false
        protected set

    /**
     * Returns this, so the flag can be set inline.
     */
    fun setReal(real: Boolean): NFProvidedLocation {
        isRealLocation = real
        return this
    }
}
