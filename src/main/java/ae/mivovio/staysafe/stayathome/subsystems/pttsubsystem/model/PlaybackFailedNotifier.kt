/*
 * Pairs a message with the exception from its failed playback and hands both to
 * onMessagePlaybackFailed. Its type matches the CalleesDispatch action, so one instance can reach
 * every callee.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class PlaybackFailedNotifier(private val wellaNorMessage: WellaNorMessage,
                                         private val e: WellaNorException)
    : Function1<WellaNorPlayerEventListener?, Unit> {
    override fun invoke(listener: WellaNorPlayerEventListener?) {
        listener?.onMessagePlaybackFailed(wellaNorMessage, e)
    }
}
