/*
 * Dialog item listener that opens the warning menu for its stream only when the first item is
 * chosen, and closes the dialog in every case.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

import android.content.DialogInterface

import androidx.fragment.app.FragmentActivity

class ShowWarningOnClickListener(
        private val handler: PttChannelsFragment.OnLongClickHandler,
        private val activity: FragmentActivity,
        private val item: PttStream) : DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        // Index 0 is the first list item; any other index skips the menu and only dismisses.
        if (which == 0)
            handler.showWarningMenu(activity, item)

        dialog.dismiss()
    }
}
