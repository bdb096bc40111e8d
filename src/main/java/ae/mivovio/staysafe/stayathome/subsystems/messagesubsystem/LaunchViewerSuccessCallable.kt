/*
 * Downloads task.fileUrl into task.targetFile with a new Downloader and returns its Boolean
 * result.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.model.transport.Downloader

internal class LaunchViewerSuccessCallable(
    private val task: LaunchViewerTask
) : () -> Boolean {
    override fun invoke(): Boolean {
        val downloader = Downloader()
        return downloader.download(task.fileUrl, task.targetFile)
    }

}
