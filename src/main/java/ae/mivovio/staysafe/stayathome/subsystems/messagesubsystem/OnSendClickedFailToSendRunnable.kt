/*
 * Shows a long toast in the given context saying that the reply could not be sent.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R

import android.content.Context
import android.widget.Toast

internal class OnSendClickedFailToSendRunnable(
    private val context: Context
) : Runnable {
    override fun run() {
        Toast.makeText(context, R.string.failed_to_send_reply, Toast.LENGTH_LONG).show()
    }

}
