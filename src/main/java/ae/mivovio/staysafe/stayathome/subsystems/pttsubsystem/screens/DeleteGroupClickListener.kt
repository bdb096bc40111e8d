/*
 * Dialog button listener that hands the context and stream given at construction to the long-click
 * handler's deleteGroup, then closes the dialog.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

import android.content.Context
import android.content.DialogInterface

class DeleteGroupClickListener(
        private val handler: PttChannelsFragment.OnLongClickHandler,
        private val context: Context,
        private val item: PttStream) : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        handler.deleteGroup(context, item)
        // The dialog is dismissed after the handler call, whichever button index was pressed.
        dialog.dismiss()
    }
}
