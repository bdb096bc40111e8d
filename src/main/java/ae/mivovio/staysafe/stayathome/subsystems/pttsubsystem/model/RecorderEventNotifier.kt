/*
 * Bundles a recorder event with its message and passes both to a recorder listener's
 * onRecorderEvent. It targets recorder listeners, not player listeners, and skips null ones.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener

internal class RecorderEventNotifier(
    private val event: WellaNorRecorderEvent,
    private val message: WellaNorMessage
) : (WellaNorRecorderEventListener?) -> Unit {
    override fun invoke(listener: WellaNorRecorderEventListener?) {
        listener?.onRecorderEvent(event, message)
    }
}
