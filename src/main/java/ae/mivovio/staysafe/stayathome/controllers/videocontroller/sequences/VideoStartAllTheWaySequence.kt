/*
 * Takes video from idle to recording in one pass. It checks the incident id and sets
 * STARTING_VIDEO, then runs a short-circuit chain of driver calls and sub-sequences that ends in
 * publishing, and finally sets RECORDING_VIDEO. A failure before connecting aborts the sequence; a
 * later failure starts the stop sequence.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

class VideoStartAllTheWaySequence : VideoSequence() {
    /**
     * Non-null only while execute runs, so abort cancels only an in-flight publish.
     */
    private var publishFuture: FuturePromise<Boolean>? = null

    override fun execute(): Boolean {
        var result = true
        publishFuture = FuturePromise.create()

        // With incidentId 0 the first step fails, isFail becomes true and the sequence aborts
        // without calling stop().
        val connected = step("IncidentId check", incidentId > 0) &&
                step("Set state to starting video", setVideoSystemState(VideoState.STARTING_VIDEO))
        if (isFail) {
            abort()
            return false
        }

        var publishOk = false
        // Each && short-circuits, so the first failing step skips the rest. connectToSession is
        // called only when the driver is not already connected.
        if (connected &&
                step("InitPublisher", driver.initPublisher(context)) &&
                step("Check credentials", VerifyCredentialsSubsequence(context, driver).execute()) &&
                step("Driver connect to session if not", driver.isConnectedToSession || driver.connectToSession()) &&
                step("Creating archive", VideoArchiveSubSequence(context, driver).execute()) &&
                step("Associate with incident", driver.associateArchiveWithIncident(incidentId)) &&
                step("Publish", driver.publishOnAnotherThread(publishFuture!!)))
            publishOk = true

        if (!publishOk || !step("Set State", setVideoSystemState(VideoState.RECORDING_VIDEO)))
            result = false

        // This is also true if the state machine moved to stopping during the chain, which
        // likewise triggers stop().
        if (isFail) {
            stop()
        }

        publishFuture = null
        return result
    }

    override fun abort() {
        super.abort()
        if (publishFuture != null) {
            publishFuture!!.cancel(false)
        }
    }
}
