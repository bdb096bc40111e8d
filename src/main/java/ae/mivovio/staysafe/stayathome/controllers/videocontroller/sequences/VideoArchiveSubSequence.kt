/*
 * Creates the archive through the driver. A VideoException passes its prognosis to the recovery
 * subsequence, and that outcome becomes this result; any other exception propagates to the caller.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoDriver
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoException
import android.content.Context

class VideoArchiveSubSequence(context: Context, driver: VideoDriver) : VideoSubSequence(context, driver) {
    override fun execute(): Boolean {
        return try {
            step("Creating archive", driver.createArchive())
        } catch (e: VideoException) {
            VideoRecoverySubSequence(e.prognosis, context, driver).execute()
        }
    }
}
