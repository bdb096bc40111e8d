/*
 * Keeps the push-to-talk UI in step with message playback by rebuilding it for the recording's
 * incident whenever playback starts, finishes or is stopped.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttPlayerListenerBase
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import io.wellanor.wellanorSdk.WellaNorMessage

class PanicPttPlaybackListener(
    private val outer: PanicPttRecording,
) : PttPlayerListenerBase() {
    /**
     * The message is not read, so each playback callback makes the same setupThePttUI call.
     */
    override fun onMessagePlaybackStarted(message: WellaNorMessage?) {
        launchUI { outer.outer.outer.setupThePttUI(outer.incidentId) }
    }

    override fun onMessagePlaybackFinished(message: WellaNorMessage?) {
        launchUI { outer.outer.outer.setupThePttUI(outer.incidentId) }
    }

    override fun onMessagePlaybackStopped(message: WellaNorMessage?) {
        launchUI { outer.outer.outer.setupThePttUI(outer.incidentId) }
    }
}
