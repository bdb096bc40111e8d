/*
 * Runs when the send job finishes, with or without an error: it re-enables the clicked view and
 * clears the fragment's busy state. The error itself is ignored.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.view.View

internal class OnSendClickedOnClickCallback(
    private val clicked: MessageReaderFragment.OnSendClicked,
    private val view: View
) : JobManager.OnDone {
    override fun onDone(e: Throwable?) {
        view.isEnabled = true
        clicked.fragment.busy(false)
    }

}
