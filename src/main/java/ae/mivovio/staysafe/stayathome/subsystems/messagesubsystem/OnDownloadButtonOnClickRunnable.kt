package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.view.View

internal class OnDownloadButtonOnClickRunnable(
    private val button: MessageReaderFragment.OnDownloadButton,
    private val view: View
) : Runnable {
    override fun run() {
        val activity = button.fragment.activity ?: return
        val model = button.fragment.model ?: return
        // A missing activity, model, file or MIME type ends the run silently; the id is narrowed
        // to Int.
        val result = model.downloadSummaryResponseFileForMessage(activity, button.id.toInt())

        button.busy(view, false)
        button.launch(result.first ?: return, result.second ?: return)
    }
}
