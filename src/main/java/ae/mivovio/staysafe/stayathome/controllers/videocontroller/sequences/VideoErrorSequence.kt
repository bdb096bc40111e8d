/*
 * Tears video down after an error. It marks HANDLING_ERROR, makes four driver shutdown calls in a
 * fixed order, then marks AFTER_ERROR and always returns true.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 *  This will reset the video sequence - put it in a state from which we can do the sequence
 */
class VideoErrorSequence : VideoSequence() {
    companion object {
        private const val LOG_TAG = "VideoStopSequence"
    }
    override fun execute(): Boolean {

        setVideoSystemState(VideoState.HANDLING_ERROR)

        stage("stopPublisher", driver::stopPublisher)
        stage("stopArchive", driver::stopArchive)
        stage("disconnectSession", driver::disconnectFromSession)
        stage("resetAudioMode", driver::resetAudioMode)

        setVideoSystemState(VideoState.AFTER_ERROR)

        return true
    }

    /**
     * Runs one teardown call and logs any Exception instead of throwing it, so a failing stage
     * never skips the later stages or the AFTER_ERROR state change.
     */
    fun stage(name: String, f: () -> Unit) {
        try {
            Log.v(LOG_TAG, "Doing stage $name")
            f()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Stage $name fails on $e")
        }
    }
}
