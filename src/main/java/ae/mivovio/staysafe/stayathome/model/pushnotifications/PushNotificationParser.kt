/*
 * Turns Firebase push messages and raw payload strings into PNData-family objects, and turns
 * bundles it built back into typed generic payloads. parse(RemoteMessage) returns null for an
 * empty data map and hands "mmis_150" messages straight to PTTPNData. It then tries the nested
 * JSON payload through parseJson. If that yields nothing, "mmis_200" messages are flattened into a
 * Bundle marked with PayloadType, and all others become a VerbosePNData read from the flat map.
 * payloadFactory reads those marked bundles back through the same companion key constants, and
 * parse(String) tries JSON, then tag-style XML, then an empty PNData.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.typeutils.keysAndValues

import android.os.Bundle
import android.util.Log

import com.google.firebase.messaging.RemoteMessage

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
class PushNotificationParser {

    fun parse(remoteMessage: RemoteMessage): PNPayload? {
        /** from firebase docs:
         * The remoteMessage.getNotification() will be populated if the message contains a "notification" key (or some addition predefined ones)
         * If the message contains a data key, then the remoteMessage.getData() will contain the map
         * [notification] can be NULL
         * [data] can be empty
         */
        val notification: RemoteMessage.Notification? = remoteMessage.notification
        val data: Map<String, String> = remoteMessage.data

        // A notification-only message, with no data keys, also ends here and yields null.
        if (data.isEmpty()) {
            return null
        }

        // Checked before any JSON parsing, so these messages keep the whole data map untouched.
        if (data["o"] == "mmis_150") {
            return PTTPNData(data)
        }

        val payloadJsonParser = JsonParser(data["payload_v1"])
        // parseJson reads the "s_t" object nested in the JSON text under "payload_v1"; if that
        // parser is empty, the fallback branches below run.
        val dataJsonParser = payloadJsonParser.jsonParser("s_t")
        // The JSON result wins even when the tag is "mmis_200", so the Bundle branch runs only
        // when parseJson returns null.
        return parseJson(dataJsonParser) ?: if (data["o"] == "mmis_200") {
            val bundle = Bundle()

            // Title and body are written after the data entries, so they overwrite any data keys
            // named "notification_title" or "notification_body".
            data.forEach { bundle.putString(it.key, it.value) }
            notification?.let {
                bundle.putString(NOTIFICATION_BODY, it.body)
                bundle.putString(NOTIFICATION_TITLE, it.title)
            }
            // This marker is the only thing payloadFactory checks before it reads the bundle back.
            bundle.putString(PAYLOAD_TYPE, PNPayloadType.BUNDLE.name)
            PNDataRawBundle(bundle)
        } else {
            val pnData = VerbosePNData()
            // Keeps every data entry as one text, joined by keysAndValues with ";", next to the
            // fields picked out below.
            pnData.rawData = PNData.RawData(data.keysAndValues(";"))
            pnData.setTagName(data[TAG_NAME] ?: "")
            pnData.setOrgId(data[ORG_ID] ?: "")
            pnData.setPid(data[PID] ?: "")
            pnData.setUserId(data[USER_ID] ?: "")
            // "mid" takes precedence over "escort_sos_incident_id"; when both are missing the id
            // is "".
            pnData.setIncidentId(data[MISSION_ID] ?: data[SOS_INCIDENT_ID] ?: "")
            pnData.setTimeLeft(data[TIME_LEFT] ?: "")
            pnData.setActionType(data[ACTION_TYPE] ?: "")
            pnData.setTestId(data[TEST_ID] ?: "")
            pnData.setPriority(data[PRIORITY] ?: "")
            pnData.setTestPriority(data[TEST_PRIORITY] ?: "")
            pnData.setSosActivateType(data[SOS_ACTIVATE_TYPE] ?: "")
            pnData.putAttribute(PREV_STATUS, data[PREV_STATUS] ?: "")
            pnData.putAttribute(INCIDENT_DESCRIPTION_ATTR, data[INCIDENT_DESCRIPTION_ATTR] ?: "")
            pnData.wakeUpCall = data[WAKEUP_TEXT] ?: ""
            pnData.setReason(data[REASON] ?: "")
            // Unlike the fields above, description and incidentKindName stay null when their keys
            // are missing.
            pnData.description = data[Verbose.TEST_MESSAGE]
            pnData.incidentKindName = data[Verbose.TEST_HEADER]
            // A missing or non-numeric update_type hands valueOf a null Int.
            pnData.updateType = PNData.UpdateType.valueOf(data[UPDATE_TYPE]?.toIntOrNull())
            pnData
        }
    }

    /** Parses the payload as JSON, then as XML; falls back to an empty [PNData]. */
    fun parse(payload: String): PNData {
        val jsonParser = JsonParser(payload)
        // parseXml returns null only when it throws, so the empty PNData is reached only in that
        // case.
        return parseJson(jsonParser) ?: parseXml(payload) ?: PNData()
    }

    /**
     * Returns null only for an empty parser; otherwise each missing key becomes "", so a non-null
     * PNData comes back even if no field matched.
     */
    private fun parseJson(parser: JsonParser): PNData? {
        if (parser.isEmpty) {
            return null
        }
        val payload = PNData()
        payload.setTagName(parser.str(TAG_NAME) ?: "")
        payload.setOrgId(parser.str(ORG_ID) ?: "")
        payload.setPid(parser.str(PID) ?: "")
        payload.setUserId(parser.str(USER_ID) ?: "")
        payload.setIncidentId(parser.str(MISSION_ID) ?: parser.str(SOS_INCIDENT_ID) ?: "")
        payload.setTimeLeft(parser.str(TIME_LEFT) ?: "")
        payload.setActionType(parser.str(ACTION_TYPE) ?: "")
        payload.setTestId(parser.str(TEST_ID) ?: "")
        payload.setPriority(parser.str(PRIORITY) ?: "")
        payload.setTestPriority(parser.str(TEST_PRIORITY) ?: "")
        payload.putAttribute(PREV_STATUS, parser.str(PREV_STATUS) ?: "")
        payload.putAttribute(INCIDENT_DESCRIPTION_ATTR, parser.str(INCIDENT_DESCRIPTION_ATTR) ?: "")
        payload.wakeUpCall = parser.str(WAKEUP_TEXT, "")
        payload.setReason(parser.str(REASON) ?: "")
        // Passes -1 as parseInt's fallback, whereas the map and XML paths pass a null Int for a
        // missing value.
        payload.updateType = PNData.UpdateType.valueOf(parser.parseInt(UPDATE_TYPE, -1))
        return payload
    }

    /**
     * Matches only flat <tag>text</tag> pairs: no nesting or attributes, and the closing name is
     * not compared with the opening one. For "<o>x</o><pid>7</pid>" the map is {o=x, pid=7}. A
     * repeated tag keeps its last value, and text with no matches gives an empty map and a PNData
     * of "" fields.
     */
    private fun parseXml(sourceXml: String?) = try {
        val map = Regex("<(\\w+)>([^<]*)</\\w+>")
                .findAll(sourceXml ?: "")
                .filter { it.groupValues.size == 3 }
                .map { it.groupValues[1] to it.groupValues[2] }
                .toMap()

        fun valueFor(tagName: String) = map[tagName] ?: ""

        val pnData = PNData()
        pnData.setTagName(valueFor(TAG_NAME))
        pnData.setOrgId(valueFor(ORG_ID))
        pnData.setPid(valueFor(PID))
        pnData.setUserId(valueFor(USER_ID))
        // Only "mid" is read here; unlike the other two paths there is no fallback to the SOS
        // incident key.
        pnData.setIncidentId(valueFor(MISSION_ID))
        pnData.setTimeLeft(valueFor(TIME_LEFT))
        pnData.setActionType(valueFor(ACTION_TYPE))
        pnData.setTestId(valueFor(TEST_ID))
        pnData.setPriority(valueFor(PRIORITY))
        pnData.setTestPriority(valueFor(TEST_PRIORITY))
        pnData.putAttribute(PREV_STATUS, valueFor(PREV_STATUS))
        pnData.putAttribute(INCIDENT_DESCRIPTION_ATTR, valueFor(INCIDENT_DESCRIPTION_ATTR))
        pnData.wakeUpCall = valueFor(WAKEUP_TEXT)
        pnData.setReason(valueFor(REASON))
        pnData.updateType = PNData.UpdateType.valueOf(valueFor(UPDATE_TYPE).toIntOrNull())
        pnData
    } catch (ex: Exception) {
        Log.d(LOG_TAG, "Failed to parse $sourceXml as XML")
        null
    }

    companion object {

        private const val LOG_TAG = "PNParser"

        private const val ORG_ID = "oid"
        private const val TAG_NAME = "o"
        private const val PID = "pid"
        private const val USER_ID = "userid"
        private const val MISSION_ID = "mid"
        private const val SOS_INCIDENT_ID = "escort_sos_incident_id"
        private const val TIME_LEFT = "time_left"
        private const val ACTION_TYPE = "action_type"
        private const val TEST_ID = "testid"
        private const val PRIORITY = "priority"
        private const val TEST_PRIORITY = "testPriority"
        private const val SOS_ACTIVATE_TYPE = "sos_activate_type"
        private const val WAKEUP_TEXT = "wakeup_text"
        private const val REASON = "reason"
        private const val PAYLOAD_TYPE = "PayloadType"
        private const val NOTIFICATION_TITLE = "notification_title"
        private const val NOTIFICATION_BODY = "notification_body"
        /**
         * Public, unlike the other keys, and used as putAttribute names, so reading those
         * attributes back needs these same strings.
         */
        const val PREV_STATUS = "prev_status"
        const val INCIDENT_DESCRIPTION_ATTR = "incident_destination"
        private const val UPDATE_TYPE = "update_type"

        /**
         * Returns null unless PayloadType equals the BUNDLE marker. Every key is read with
         * getString, and push_type_id must parse as an Int before GenericPushType.valueOf is
         * tried.
         */
        fun payloadFactory(bundle: Bundle): PNGenPayload? = when (bundle.getString(PAYLOAD_TYPE)){
            PNPayloadType.BUNDLE.name
                -> {
                var model: PNGenPayload? = null
                bundle.keySet()
                        .map { it to bundle.getString(it) }
                        .toMap()
                        .let { map ->
                            map["push_type_id"]?.toIntOrNull()?.let { GenericPushType.valueOf(it) }?.also {
                                model = when (it) {
                                    // A missing or non-numeric unit_id becomes -1, while
                                    // unit_user_id and unit_name stay null when absent.
                                    GenericPushType.ASSIGN_TO_UNIT -> PNGenericAssignedToUnit(
                                            unitId = map["unit_id"]?.toLongOrNull() ?: -1,
                                            unitUserId = map["unit_user_id"]?.toLongOrNull(),
                                            unitName = map["unit_name"]
                                    )
                                    GenericPushType.REMOVED_FROM_UNIT -> PNGenericRemovedFromUnit(
                                            unitId = map["unit_id"]?.toLongOrNull() ?: -1,
                                            unitName = map["unit_name"]
                                    )
                                    else -> null
                                }
                            }
                        }
                // Still null when push_type_id is missing or non-numeric, or names a type not
                // listed above.
                model
            }
            else -> null
        }
    }

    /**
     * Its name, "BUNDLE", is the marker string stored under PayloadType.
     */
    private enum class PNPayloadType {
        BUNDLE
    }

    /**
     * Read only in the VerbosePNData branch of parse(RemoteMessage).
     */
    private object Verbose {
        const val TEST_HEADER = "testHeader"
        const val TEST_MESSAGE = "testMessage"
    }
}
