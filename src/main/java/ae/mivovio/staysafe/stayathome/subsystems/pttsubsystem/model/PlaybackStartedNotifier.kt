/*
 * Forwards a message whose playback started to a player listener's onMessagePlaybackStarted, and
 * fits the action type CalleesDispatch runs per callee.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class PlaybackStartedNotifier(private val wellaNorMessage: WellaNorMessage)
    : (WellaNorPlayerEventListener?) -> Unit {
    override fun invoke(listener: WellaNorPlayerEventListener?) {
        listener?.onMessagePlaybackStarted(wellaNorMessage)
    }
}
