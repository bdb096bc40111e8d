/*
 * Sets the download button's busy look. While busy, the view is disabled at half opacity and the
 * spinner inside button.master is visible. Otherwise the view is enabled, fully opaque, and the
 * spinner is gone.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R

import android.view.View

internal class OnDownloadButtonBusyRunnable(
    private val button: MessageReaderFragment.OnDownloadButton,
    private val view: View,
    private val busy: Boolean
) : Runnable {
    override fun run() {
        view.isEnabled = !busy
        view.alpha = if (busy) 0.5f else 1f
        val spinner = button.master.findViewById<View>(R.id.messageReaderDownloadSpinner)
        spinner.visibility = if (busy) View.VISIBLE else View.GONE
    }

}
