/*
 * A single shared dialog click handler whose onClick ignores the dialog and the pressed button.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import android.content.DialogInterface

object OpenChannelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
