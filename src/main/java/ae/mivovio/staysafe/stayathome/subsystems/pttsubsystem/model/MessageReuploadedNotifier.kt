/*
 * Holds a reuploaded message and, when called with a listener, forwards it to onMessageReuploaded.
 * Nothing happens for a null listener.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

internal class MessageReuploadedNotifier(private val message: WellaNorMessage)
: (WellaNorMessageEventListener?) -> Unit {
    override fun invoke(listener: WellaNorMessageEventListener?) {
        listener?.onMessageReuploaded(message)
    }
}
