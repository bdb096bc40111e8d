/*
 * Lists message delivery states with their server integers. The helpers compare these integers, so
 * the declared values set the order of progress.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

enum class MessageState(val serverEnum: Int) {
	NONE(-1),
	MESSAGE_PENDING_TO_SEND(1),
	MESSAGE_SENT(2),
	MESSAGE_RECEIVED(3),
	MESSAGE_READ(4),
	USER_REPLIED(5) ;

	companion object {
		fun valueOf(serverSideState: Int): MessageState {
			for (state in MessageState.values()) {
				if (serverSideState == state.serverEnum) return state
			}
			return NONE
		}
	}

	/**
	 * True for every state before USER_REPLIED, including NONE at -1.
	 */
	fun notAnswered(): Boolean = serverEnum < USER_REPLIED.serverEnum

	fun readAlready(): Boolean = serverEnum >= MESSAGE_READ.serverEnum
}
