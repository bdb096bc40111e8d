/*
 * Reports a message that stopped playing through onMessageUpdated, the same callback an ordinary
 * update uses. A null listener is skipped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

internal class MessageStoppedPlayingNotifier(private val message: WellaNorMessage)
: (WellaNorMessageEventListener?) -> Unit {
    override fun invoke(listener: WellaNorMessageEventListener?) {
        listener?.onMessageUpdated(message)
    }
}
