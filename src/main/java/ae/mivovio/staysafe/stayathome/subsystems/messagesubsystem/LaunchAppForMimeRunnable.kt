/*
 * Opens a URI in an external viewer chosen by MIME type and reports the outcome through
 * failureCode. A successful start resolves null. A failed start resolves with the exception when
 * some app matches the intent. When no app matches, it shows an error dialog with install and
 * cancel buttons and resolves null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

internal class LaunchAppForMimeRunnable(
    val fragment: MessageReaderFragment,
    val uri: Uri,
    val mime: String,
    val failureCode: FuturePromise<Exception?>
) : Runnable {
    override fun run() {
        // If the fragment is detached, run returns at once and failureCode is not resolved.
        val activity = fragment.activity ?: return
        val intent = Intent()
            .setAction(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                .or(Intent.FLAG_ACTIVITY_NEW_TASK))
        try {
            fragment.startActivity(intent)
            failureCode.resolve(null)
        } catch (e: Exception) {
            // Counting handlers tells a failure with viewers present apart from there being no
            // viewer at all.
            val count = activity
                .packageManager
                .queryIntentActivities(intent, 0).size

            if (count > 0) {
                failureCode.resolve(e)
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.noAppToOpenThisFile)

                    .setPositiveButton(
                        R.string.install,
                        LaunchAppForMimeInstallListener(this)
                    )

                    .setNegativeButton(
                        android.R.string.cancel,
                        LaunchAppForMimeCancelListener
                    )
                    .show()

                // No viewer is not reported as an error, because the dialog already tells the
                // user.
                failureCode.resolve(null)
            }
        }
    }

}
