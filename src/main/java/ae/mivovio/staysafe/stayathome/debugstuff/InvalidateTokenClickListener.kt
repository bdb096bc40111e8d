/*
 * Dialog click handler that runs the chosen auth menu item inside a UI-thread coroutine.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.content.DialogInterface

internal class InvalidateTokenClickListener(private val authMenu: AuthBit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        launchUI {
            // If no item matches the clicked position, nothing runs.
            authMenu.itemByOrdinal(which)?.invoke()
        }
    }
}
