/*
 * Property delegate whose afterChange hook runs after each assignment and adjusts the
 * OverlayHandler's shared overlayRefCounter.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Moves overlayRefCounter by one in the direction the observed value changed
 */
internal class OverlayRefCountObserver(vmOverlayRefCounter: Int, value: Int,
                              private val handler: LoginActivity.OverlayHandler) : ObservableProperty<Int>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // The counter moves by exactly one whatever the jump: 2 to 5 adds one, 5 to 2 subtracts
        // one, and assigning the same value leaves it unchanged.
        if (newValue < oldValue) {
            handler.overlayRefCounter--
        } else if (newValue > oldValue) {
            handler.overlayRefCounter++
        }
    }
}
