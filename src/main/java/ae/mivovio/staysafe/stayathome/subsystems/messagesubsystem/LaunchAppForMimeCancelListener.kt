/*
 * Empty click handler for the dialog's cancel button, so that pressing it only closes the dialog.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.content.DialogInterface

internal object LaunchAppForMimeCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit

}
