/*
 * Opens an attachment in an outside viewer app: a task wrapped in LaunchViewerSuccessCallable
 * yields a success flag, then, if the fragment is still attached, the busy state is cleared and an
 * ACTION_VIEW intent is started for either the local file or the remote URL. Only the local-file
 * path needs the FileProvider authority and grants read permission on the content URI.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines

import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import java.io.File

internal suspend fun MessageReaderFragment.launchViewer(
        fileUrl: String,
        targetFile: File,
        activity: FragmentActivity,
        authority: String,
        mime: String,
        attachment: MessageDesc.Attachment) {
    // Suspends until LaunchViewerSuccessCallable reports whether the downloaded file can be opened; false
    // makes the viewer fall back to the attachment's remote URL.
    val success: Boolean = JMCoroutines.withBlocking(
            LaunchViewerSuccessCallable(LaunchViewerTask(this, fileUrl, targetFile, activity, authority, mime, attachment)))
    // Fragment.startActivity throws when the fragment is not attached to an activity, so after the
    // suspension both steps are skipped if the user has left.
    if (isAdded) {
        // When the fragment is detached, the busy state is left as it was.
        busy(false)
        // View downloaded attachment or use the web link as the last resort
        startActivity(if (!success)
                        Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(attachment.fileUrl), mime)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    else
                        Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    FileProvider.getUriForFile(
                                        activity,
                                        authority,
                                        targetFile),
                                    mime)
                                .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
