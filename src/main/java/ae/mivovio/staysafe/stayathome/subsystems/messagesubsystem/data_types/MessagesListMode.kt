package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

/**
 * Which list of messages is shown: received (INBOX) or sent (OUTBOX). NONE is no list.
 */
enum class MessagesListMode {
    NONE,
    INBOX,
    OUTBOX
}
