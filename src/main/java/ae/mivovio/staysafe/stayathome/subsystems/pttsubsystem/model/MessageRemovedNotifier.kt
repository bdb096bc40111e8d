/*
 * Captures a removed message's id and channel and hands both, either possibly null, to a
 * listener's onMessageRemoved. Null listeners are skipped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

internal class MessageRemovedNotifier(private val messageId: String?, private val channel: WellaNorChannel?)
: (WellaNorMessageEventListener?) -> Unit {
    override fun invoke(listener: WellaNorMessageEventListener?) {
        listener?.onMessageRemoved(messageId, channel)
    }
}
