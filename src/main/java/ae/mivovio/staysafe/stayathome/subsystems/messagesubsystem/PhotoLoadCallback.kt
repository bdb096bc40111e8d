/*
 * Picasso callback that stops the fragment's loading spinner by posting false to spinnerLiveData
 * on both success and error; postValue can be called from any thread.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.widget.ImageView

import com.squareup.picasso.Callback

// For photo loading
class PhotoLoadCallback(
        private val view: ImageView,
        private val fragment: MessageReaderFragment,
        private val showPhotoButton: Boolean): Callback {
    override fun onSuccess() { fragment.spinnerLiveData.postValue(false) }

    override fun onError(e: java.lang.Exception?) { fragment.spinnerLiveData.postValue(false) }
}
