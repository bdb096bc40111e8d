/*
 * Forwards a message whose playback finished to a player listener's onMessagePlaybackFinished,
 * skipping null listeners. It can serve as the per-callee action in CalleesDispatch.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class PlaybackFinishedNotifier(private val wellaNorMessage: WellaNorMessage)
    : Function1<WellaNorPlayerEventListener?, Unit> {
    override fun invoke(listener: WellaNorPlayerEventListener?) {
        listener?.onMessagePlaybackFinished(wellaNorMessage)
    }
}
