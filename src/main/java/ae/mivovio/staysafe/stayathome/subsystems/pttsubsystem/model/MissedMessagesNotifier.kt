/*
 * Delivers missed messages, grouped by channel, to a listener's onMissedMessagesRetrieved. The map
 * may be null and is passed on as given, and null listeners are skipped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

internal class MissedMessagesNotifier(private val missedMessages: Map<WellaNorChannel, List<WellaNorMessage>>?)
: (WellaNorMessageEventListener?) -> Unit {
    override fun invoke(listener: WellaNorMessageEventListener?) {
        listener?.onMissedMessagesRetrieved(missedMessages)
    }
}
