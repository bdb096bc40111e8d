package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

/**
 * The kind of a message, as the server's "KindId". NONE (-1) is the value read when the key is
 * missing and the one written for an unknown kind. The others are numbered from 1 in the order the
 * app presents them (AppMessageKind and the composer's mode buttons: message, open question,
 * multiple choice), followed by the two check kinds that are answered like a plain message.
 */
enum class MessageKind(val serverKey: Int) {
    NONE(-1),
    MESSAGE(1),
    OPEN_ENDED_QUESTION(2),
    MULTIPLE_CHOICE_QUESTION(3),
    COMM_CHECK(4),
    LOCATION_CHECK(5);

    /**
     * True for the kinds whose reply is only a status report, with no answer.
     */
    fun isMessage(): Boolean = this == MESSAGE || this == COMM_CHECK || this == LOCATION_CHECK

    companion object {
        /**
         * Unknown server keys map to NONE.
         */
        fun valueOf(serverKey: Int): MessageKind = values().firstOrNull { it.serverKey == serverKey } ?: NONE
    }
}
