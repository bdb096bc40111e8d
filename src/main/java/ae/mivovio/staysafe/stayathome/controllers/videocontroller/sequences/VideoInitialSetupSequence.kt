package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 * The initial sequence to prepare video - that tries to create token and session.
 * On completion this will bring the video system into the Idle state.
 *
 * It *sets* Idle. Calling sequence should not do this. It also resets the audio mode.
 */
class VideoInitialSetupSequence : VideoSequence() {
    companion object {
        private const val LOG_TAG = "VideoInitSequence"
    }

    override fun execute(): Boolean {

        // An urgent run skips the INITIALISING state but still sets IDLE on success.
        if (!isUrgent) setVideoSystemState(VideoState.INITIALISING)
        val userDetails = ConfigurationStore.instance.userDetails

        // run all steps
        var everythingSucceeded = step("Getting credentials and token", driver.preSetupSessionAndToken(userDetails.userId).isSuccess)
        // The && keeps IDLE from being set when the credentials request fails.
        everythingSucceeded = everythingSucceeded && step("Set Video System state", setVideoSystemState(VideoState.IDLE))

        // We have a failure so clean up and retry once
        if (isFail) {
            // Only one retry is made: drop the session, clear the failure, request credentials
            // again.
            Log.d(LOG_TAG, "Initialising - falling back via disconnect")

            // disconnect, then get session and token again and go to IDLE
            driver.disconnectFromSession()
            resetSuccess()
            everythingSucceeded = step("Getting credentials and token - again", driver.preSetupSessionAndToken(userDetails.userId).isSuccess)
                    && step("set state to idle", setVideoSystemState(VideoState.IDLE))
        }

        // Still failing after the retry, so mark NOT_INITIALISED and tell the user video is
        // unavailable.
        if (isFail) {
            Log.d(LOG_TAG, "Initialising - Final failure")
            setVideoSystemState(VideoState.NOT_INITIALISED)
            showToast(R.string.video_not_available)
        }

        // Audio mode is reset on every outcome; an exception here is only logged and does not
        // change the result.
        try {
             driver.resetAudioMode()
        } catch (e:Exception){
            Log.v(LOG_TAG,"Skipping reset audio because $e")
        }
        return everythingSucceeded
    }
}
