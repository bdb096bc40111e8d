/*
 * Kinds of sequence; SequenceFactory builds one Sequence class per constant.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

enum class SequenceType {
    BOOT,
    SETUP,
    LOGOUT,
    DUMMY,
    ACTION,
    PUSH_NOTIFICATION,
    REFRESH_CONFIG,
    WAKEY_WAKEY,
    ALARM_CLOCK_KEEP_ALIVE
}
