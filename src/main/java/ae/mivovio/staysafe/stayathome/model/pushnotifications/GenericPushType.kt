/*
 * Maps integer push-type codes to enum constants; valueOf(Int) scans every constant for a matching
 * apiOrdinal and returns null when none matches, e.g. for 9.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

enum class GenericPushType(val apiOrdinal: Int) {
    None(0),
    INCIDENT(1),
    MESSAGE(2),
    PTT_INVITE_MESSAGE(3),
    ESCORT_REMINDER(4),
    ESCORT_ACTIVATION(5),
    GCM_TO_FCM(6),
    REMOVED_FROM_UNIT(7),
    ASSIGN_TO_UNIT(8);

    companion object {
        fun valueOf(apiOrdinal: Int): GenericPushType? {
            for (v in values()) {
                if (v.apiOrdinal == apiOrdinal)
                    return v
            }

            return null
        }
    }
}
