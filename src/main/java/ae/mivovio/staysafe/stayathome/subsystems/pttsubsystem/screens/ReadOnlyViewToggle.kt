/*
 * Disables any view it is applied to when readOnly is true, and enables it otherwise.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import android.view.View

internal class ReadOnlyViewToggle(
    val readOnly: Boolean
) : (View) -> Unit {
    override fun invoke(it: View) {
        it.isEnabled = !readOnly
    }

}
