/*
 * Forwards a message whose playback stopped to a player listener's onMessagePlaybackStopped. Null
 * listeners are skipped, and it fits CalleesDispatch's action type.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class PlaybackStoppedNotifier(private val wellaNorMessage: WellaNorMessage)
    : (WellaNorPlayerEventListener?) -> Unit {
    override fun invoke(listener: WellaNorPlayerEventListener?) {
        listener?.onMessagePlaybackStopped(wellaNorMessage)
    }
}
