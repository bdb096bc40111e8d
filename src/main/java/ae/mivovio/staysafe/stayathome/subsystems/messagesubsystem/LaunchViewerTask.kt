package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc

import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope

import java.io.File

/**
 * An attachment to download into targetFile and then show in a viewer. Launched on the UI, it runs
 * the fragment's launchViewer; LaunchViewerSuccessCallable reads fileUrl and targetFile from it.
 */
internal class LaunchViewerTask(
    private val fragment: MessageReaderFragment,
    val fileUrl: String,
    val targetFile: File,
    private val activity: FragmentActivity,
    private val authority: String,
    private val mime: String,
    private val attachment: MessageDesc.Attachment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.launchViewer(fileUrl, targetFile, activity, authority, mime, attachment)
    }
}
