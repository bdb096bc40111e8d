/*
 * Drives the photo-loading progress bar inside the master view from an observed flag, finding the
 * bar on each change.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.views.asVisibility

import android.view.View
import android.widget.ProgressBar

import androidx.lifecycle.Observer

internal class PhotoLoadingObserver(private val master: View) : Observer<Boolean?> {
    override fun onChanged(loading: Boolean?) {
        with(master) {
            // Null hides it as GONE rather than going through asVisibility.
            findViewById<ProgressBar>(R.id.messageReaderPhotoLoading).visibility =
                    loading?.asVisibility ?: View.GONE
        }
    }
}
