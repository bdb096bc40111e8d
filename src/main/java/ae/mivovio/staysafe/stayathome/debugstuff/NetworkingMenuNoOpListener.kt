package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

/**
 * No-op click listener for the networking menu.
 */
internal object NetworkingMenuNoOpListener : DialogInterface.OnClickListener {
    /**
     * Both parameters are ignored, so a null dialog causes no error.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Intentionally empty.
    }
}
