/*
 * Tears video down. Unless the sequence is urgent, it first marks the state SHUTTING_DOWN. It then
 * stops the publisher and archive, disconnects, shuts the driver down and finally shuts down the
 * state machine. It always returns true.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

class VideoShutDownSequence : VideoSequence() {

    override fun execute(): Boolean {
        if (!isUrgent) {
            setVideoSystemState(VideoState.SHUTTING_DOWN)
        }

        // An exception here skips the remaining driver calls, but the state machine shutdown below
        // still runs.
        try {
            driver.stopPublisher()
            driver.stopArchive()
            driver.disconnectFromSession()
            driver.shutdown()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "shut down sequence excepts $e")
        }

        VideoStateMachine.instance.shutdown()
        return true
    }

    companion object {
        private val LOG_TAG = "VideoShutDownSequence"
    }
}
