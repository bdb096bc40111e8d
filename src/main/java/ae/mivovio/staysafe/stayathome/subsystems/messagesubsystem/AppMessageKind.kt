/*
 * Maps each of four message kinds used by the app to a MessageKind, and converts back through
 * valueOf.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind

enum class AppMessageKind(val messageKind: MessageKind) {
    NONE(MessageKind.NONE),
    MESSAGE(MessageKind.MESSAGE),
    OPEN_ENDED(MessageKind.OPEN_ENDED_QUESTION),
    MULTIPLE_CHOICE(MessageKind.MULTIPLE_CHOICE_QUESTION);

    companion object {
        /**
         * Null input, or any MessageKind not listed here (MessageKind.NONE included), becomes
         * NONE.
         */
        fun valueOf(messageKind: MessageKind?): AppMessageKind = when (messageKind) {
            MessageKind.MESSAGE -> MESSAGE
            MessageKind.OPEN_ENDED_QUESTION -> OPEN_ENDED
            MessageKind.MULTIPLE_CHOICE_QUESTION -> MULTIPLE_CHOICE
            else -> NONE
        }
    }
}
