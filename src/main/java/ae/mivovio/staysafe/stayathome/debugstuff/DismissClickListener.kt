/*
 * Dialog click listener that just closes the dialog, whichever item was clicked.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
