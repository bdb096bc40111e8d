/*
 * Predicate that accepts every message description, so filtering with it keeps all messages.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc

internal object AcceptAllMessages: (MessageDesc) -> Boolean {

    override fun invoke(message: MessageDesc): Boolean =
        true
}
