/*
 * Outgoing message whose kind is always plain MESSAGE.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

@Suppress("unused")
class SimpleTextOutgoingMessage(): OutgoingMessage() {
    override fun setKind() {
        kindId = MessageKind.MESSAGE
    }
}
