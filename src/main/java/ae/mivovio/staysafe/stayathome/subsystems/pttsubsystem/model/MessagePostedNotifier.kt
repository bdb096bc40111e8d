/*
 * Wraps a posted message as a callable that passes it to one message listener's onMessagePosted. A
 * null listener is skipped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

internal class MessagePostedNotifier(private val message: WellaNorMessage)
: (WellaNorMessageEventListener?) -> Unit {
    override fun invoke(listener: WellaNorMessageEventListener?) {
        listener?.onMessagePosted(message)
    }
}
