/*
 * Takes the video system to ARCHIVE_READY by running each setup action inside step, in this order:
 * publisher, PREPARING_ARCHIVE state, credentials, session connection and archive creation. The &&
 * chain halts at the first false step, so no later driver call runs after a failure. The session
 * connection is made only when the driver is not already connected.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState

/**
 * This is the sequence that prepares the publisher, credentials, session and archive
 */
class VideoArchiveSequence() : VideoSequence() {
    override fun execute(): Boolean {
        val result = step("Starting", true)
                && step("Init publisher",driver.initPublisher(context))
                && step("Set Video System State", setVideoSystemState(VideoState.PREPARING_ARCHIVE))
                && step("Check credentials", VerifyCredentialsSubsequence(context, driver).execute())
                && step("Connecting if connection missing", driver.isConnectedToSession || driver.connectToSession())
                && step("Create archive", VideoArchiveSubSequence(context, driver).execute())
                && step("Setting state to archive ready", setVideoSystemState(VideoState.ARCHIVE_READY))

        // When the sequence has failed, stop() runs before the result is returned.
        if(isFail) stop()

        return result

    }
}
