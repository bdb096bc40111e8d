/*
 * Lists the sounds the alert model can request, each with its server id and whether it is a short
 * ding or an incident alarm.
 */
package ae.mivovio.staysafe.stayathome.model.alert_model

enum class AlertSoundType(val kindIdInServer: Int, val isDing: Boolean = true) {
    NONE(-1),
    SILENCE(0),

    NEW_INCIDENT(1,false),
    NEW_INCIDENT_SNOOZING(2,false),

    INCIDENT_UPDATED(3),
    INCIDENT_CLOSED(4),

    NEW_MESSAGE(5),
    NEW_MESSAGE_SNOOZING(6),

    NEW_INCIDENT_P1(7,false),
    NEW_INCIDENT_P2(8,false),
    NEW_INCIDENT_P3(9,false),
    NEW_INCIDENT_P4(10,false),
    NEW_INCIDENT_P5(11,false),

    NEW_MESSAGE_P1(12,true);

    companion object {
        @JvmStatic
        fun actualValues():Array<AlertSoundType> = values().copyOfRange(2,values().size)

        private val incidentPriorityLookupTable = arrayOf(NEW_INCIDENT, NEW_INCIDENT_P1, NEW_INCIDENT_P2, NEW_INCIDENT_P3, NEW_INCIDENT_P4, NEW_INCIDENT_P5)

        /**
         * Priority 1–5 picks P1–P5; 0, negatives or above 5 give NEW_INCIDENT.
         */
        fun forIncidentPriority(priority: Int) = incidentPriorityLookupTable.getOrNull(priority)?: NEW_INCIDENT
    }
}
