/*
 * Property delegate that shows the activity's overlay when the observed count rises from zero and
 * hides it when the count falls back to zero.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class OverlayVisibilityObserver(vmVisibleFragments: Int, value: Int,
                                private val handler: LoginActivity.OverlayHandler) : ObservableProperty<Int>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Only zero crossings act: 0 to 2 shows, 2 to 3 or 3 to 1 does nothing, and 1 to 0 hides.
        if (oldValue == 0 && newValue > 0) {
            handler.activity.showOverlay()
        } else if (oldValue > 0 && newValue == 0) {
            handler.activity.hideOverlay()
        }
    }
}
