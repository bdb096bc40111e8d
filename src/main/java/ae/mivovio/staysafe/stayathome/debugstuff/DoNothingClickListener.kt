/*
 * Dialog click listener whose onClick ignores both arguments and does nothing.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

internal object DoNothingClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
