/*
 * An outgoing message that differs only by setting the open-ended question kind.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

class OpenEndedQuestionMessage: OutgoingMessage() {
	override fun setKind() {
		kindId = MessageKind.OPEN_ENDED_QUESTION
	}
}
