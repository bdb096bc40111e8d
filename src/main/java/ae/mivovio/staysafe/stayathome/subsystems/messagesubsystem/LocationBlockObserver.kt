/*
 * Observes keyboard state and sets the reply block's visibility from it, looking the block up in
 * the held view on every change.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.views.asVisibility

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

internal class LocationBlockObserver(
        private val view: View,
        private val showPhotoButton: Boolean,
        private val showLocationBlock: Boolean): Observer<Boolean> {
    override fun onChanged(keyboardUp: Boolean?) {
        // Only an explicit false with either flag set passes true; null behaves like true.
        view.findViewById<ConstraintLayout>(R.id.messageReaderLocationAndPhotoReplyBlock).visibility =
                (keyboardUp == false && (showPhotoButton || showLocationBlock)).asVisibility
    }
}
