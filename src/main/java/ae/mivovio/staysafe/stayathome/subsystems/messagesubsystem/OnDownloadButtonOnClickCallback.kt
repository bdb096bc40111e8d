/*
 * Runs when the download job finishes. If the job failed and the fragment still has an activity,
 * it shows a short toast. In every case it then clears the button's busy state.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.view.View
import android.widget.Toast

internal class OnDownloadButtonOnClickCallback (
    private val button: MessageReaderFragment.OnDownloadButton,
    private val view: View
) : JobManager.OnDone {
    override fun onDone(e: Throwable?) {
        val activity = button.fragment.activity
        // A detached fragment skips the toast, since there is no activity to show it with.
        if (e != null && activity != null) {
            Toast.makeText(
                activity,
                R.string.messageSendFailedToDownloadReport,
                Toast.LENGTH_SHORT
            )
                .show()
        }
        // This runs whether or not e is null, so the button never stays stuck busy.
        button.busy(view, false)
    }

}
