/*
 * Retries archive creation after a VideoException, and the prognosis decides how far back it
 * starts. The stages cascade: a full restart fetches credentials again, then reconnects, then
 * recreates the archive; reconnection starts at the reconnect; repeating the archive only
 * recreates it. Each stage runs only while somethingDone is true, so the first failure ends
 * recovery with false.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoDriver
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoException
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.Context

/**
 * This implements a recovery sequence based on a prognosis level
 */
internal class VideoRecoverySubSequence(private val prognosis: VideoException.Prognosis, context: Context, driver: VideoDriver) : VideoSubSequence(context, driver) {
    companion object {
        private const val LOG_TAG = "VideoRecoverySubSequence"
    }

    override fun execute(): Boolean {
        Log.w(LOG_TAG, "Prognosis : " + prognosis.name)

        // A non-recoverable prognosis skips every stage.
        if (prognosis == VideoException.Prognosis.NON_RECOVERABLE) {
            return false
        }

        Log.w(LOG_TAG, "Starting recovery and it may take very long...")

        // The value resetSuccess returns seeds somethingDone, and if it is false no stage runs.
        var somethingDone = resetSuccess()
        val reGetCredentials = somethingDone && (prognosis == VideoException.Prognosis.RECOVERABLE_BY_FULL_RESTART)
        if (reGetCredentials) {
            somethingDone = step("Getting credentials and token", driver.preSetupSessionAndToken(ConfigurationStore.instance.userId).isSuccess)
        }

        // For example, RECOVERABLE_BY_RECONNECTION leaves reGetCredentials false but makes
        // reconnect true, and a successful connect then makes reCreateArchive true.
        val reconnect = somethingDone && (reGetCredentials || (prognosis == VideoException.Prognosis.RECOVERABLE_BY_RECONNECTION))
        if (reconnect) {
            driver.disconnectFromSession()
            somethingDone = step("Connecting to session", driver.connectToSession())
        }

        val reCreateArchive = somethingDone && (reconnect || (prognosis == VideoException.Prognosis.RECOVERABLE_BY_REPEATING_ARCHIVE))
        if (reCreateArchive) {
            // Any Exception here ends recovery with false instead of propagating.
            somethingDone = try {
                driver.stopArchive()
                step("Creating archive", driver.createArchive())
            } catch (e: Exception) {
                Log.w(LOG_TAG, "Final failure after trying to restart the video sequence")
                false
            }
        }

        return somethingDone

    }
}
