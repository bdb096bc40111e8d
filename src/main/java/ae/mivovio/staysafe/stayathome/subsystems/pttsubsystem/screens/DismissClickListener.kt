/*
 * Shared stateless dialog listener that only closes the dialog, whichever button was pressed.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        dialog.dismiss()
    }
}
