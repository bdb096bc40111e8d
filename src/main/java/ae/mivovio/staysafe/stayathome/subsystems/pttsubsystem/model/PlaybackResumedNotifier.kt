/*
 * Forwards a message whose playback resumed to onMessagePlaybackResumed on a player listener. A
 * null listener is skipped, so null callees are harmless.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class PlaybackResumedNotifier(private val wellaNorMessage: WellaNorMessage)
    : (WellaNorPlayerEventListener?) -> Unit {
    override fun invoke(listener: WellaNorPlayerEventListener?) {
        listener?.onMessagePlaybackResumed(wellaNorMessage)
    }
}
