/*
 * Runs the stop path. It sets STOPPING_VIDEO, runs four driver teardown stages in a fixed order
 * and then sets IDLE. Each stage catches its own exception, so a failing stage does not skip the
 * later ones. It always returns true.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 * Stops publishing and archiving, disconnects from the session
 * and resets the audio mode.
 */
class VideoStoppingSequence : VideoSequence() {

    override fun execute(): Boolean {
        setVideoSystemState(VideoState.STOPPING_VIDEO)

        stage("stopPublisher", driver::stopPublisher)
        stage("stopArchive", driver::stopArchive)
        stage("disconnectSession", driver::disconnectFromSession)
        stage("resetAudioMode", driver::resetAudioMode)

        setVideoSystemState(VideoState.IDLE)
        return true
    }

    /**
     * Logs and swallows any exception from f.
     */
    fun stage(name: String, f: () -> Unit) {
        try {
            Log.v(LOG_TAG, "Doing stage " + name)
            f()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Stage " + name + " fails on " + e)
        }
    }

    companion object {
        private val LOG_TAG = "VideoStopSequence"
    }
}
