/*
 * Click listener that dismisses the given alert dialogue whenever its view is clicked, whichever
 * view that is.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.app.AlertDialog
import android.view.View

internal class DismissDialogueOnClick(
    private val dialogue: AlertDialog): View.OnClickListener {

    override fun onClick(view: View) {
        dialogue.dismiss()
    }
}
