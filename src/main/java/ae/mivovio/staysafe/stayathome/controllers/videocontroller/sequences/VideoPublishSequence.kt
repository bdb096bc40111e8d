package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

/**
 * This is the start of the publication option. Do not set the state to RECORDING unless all good.
 * Assume session & connection in place.
 *
 * The archive is associated with the incident and published on another thread. The next step
 * state is the one that is a video recording mode.
 */
class VideoPublishSequence: VideoSequence() {
    private var futurePromise : FuturePromise<Boolean>? = null

    override fun execute(): Boolean {
        // A fresh promise per run, so abort() cancels only this run's pending publish.
        futurePromise = FuturePromise.create()

        // A negative incident ID fails before PUBLISHING is set; RECORDING_VIDEO is set only if
        // every step succeeded.
        val result =  step("Incident ID check", incidentId >=0)
            && step("Set state", setVideoSystemState(VideoState.PUBLISHING))
            && step("Associate",driver.associateArchiveWithIncident(incidentId))
            && step("Publish",driver.publishOnAnotherThread(futurePromise!!))
            && step("Set state to recording", setVideoSystemState(VideoState.RECORDING_VIDEO))

        if(isFail) stop()

        // Cleared when done, so a later abort() has nothing to cancel.
        futurePromise = null;

        return result
    }

    override fun abort() {
        super.abort()
        // cancel a pending publish, if any
        futurePromise?.cancel(false)
    }
}
