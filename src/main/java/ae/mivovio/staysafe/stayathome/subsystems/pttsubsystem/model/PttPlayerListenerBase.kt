/*
 * Gives every playback event of the SDK player listener an empty body, so a subclass overrides
 * only the events it handles and the rest are ignored.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

/**
 * Declared abstract although it has no abstract members, so a listener must extend it.
 */
abstract class PttPlayerListenerBase: WellaNorPlayerEventListener {
    override fun onMessagePlaybackDownloadFinished(message: WellaNorMessage?) {}
    override fun onMessagePlaybackDownloadRequested(message: WellaNorMessage?) {}
    override fun onMessagePlaybackDownloadStarted(message: WellaNorMessage?) {}
    override fun onMessagePlaybackFailed(message: WellaNorMessage?, exception: WellaNorException?) {}
    override fun onMessagePlaybackFinished(message: WellaNorMessage?) {}
    override fun onMessagePlaybackInterrupted(message: WellaNorMessage?) {}
    override fun onMessagePlaybackInterruptionEnded(message: WellaNorMessage?) {}
    override fun onMessagePlaybackPaused(message: WellaNorMessage?) {}
    override fun onMessagePlaybackResumed(message: WellaNorMessage?) {}
    override fun onMessagePlaybackStarted(message: WellaNorMessage?) {}
    override fun onMessagePlaybackStopped(message: WellaNorMessage?) {}
}
