/*
 * Install button handler for the no-viewer dialog: it passes the runnable's MIME type to the
 * fragment's launchPlayForMime.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.content.DialogInterface

internal class LaunchAppForMimeInstallListener(
    private val runnable: LaunchAppForMimeRunnable
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        runnable.fragment.launchPlayForMime(runnable.mime)
    }

}
