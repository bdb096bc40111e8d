package ae.mivovio.staysafe.stayathome.model.dashboard.data_structs

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.net.Uri

import java.util.Date

import org.json.JSONObject

/**
 * Data struct for task list item.
 *
 * The tasks can be represented by incidents or messages.
 *
 * @see DashboardTasksModel
 */
class TaskDescriptor : Jsonable {
    /**
     * Description
     */
    var description: String? = null
        private set

    /**
     * Location where the incident or user is
     */
    var locationDisplayName: String? = null
        private set

    /**
     * Icon uri.
     */
    var iconUri: Uri? = null
        private set

    /**
     * Time stamp of when the task was created.
     */
    var timeStamp: Long = 0
        private set

    /**
     * Distance in meters in which the task is from the user.
     */
    var distanceMeters: Double = 0.toDouble()
        private set

    /**
     * If [.type] is [Type.INCIDENT] then [.getIncidentId] holds the
     * incident id.
     */
    var incidentId: Long = 0
        private set

    /**
     * If [.type] is [Type.MESSAGE] then [.getMessageId] holds the
     * message id.
     */
    var messageId: Long = 0
        private set

    /**
     * The longitude of the tasks incident/user.
     */
    var longitude: Double = 0.toDouble()
        private set

    /**
     * The latitude of the tasks incident/user.
     */
    var latitude: Double = 0.toDouble()
        private set

    /**
     * Enum value from [Type].
     */
    var type: Type? = null
        private set
    /*
     * Message kind ID
     */
    private var messageKindId: Int = 0

    /**
     * In case this is a message, then that message has the given header.
     * The header essentially holds the message subject.
     */
    var messageHeader: String? = null
        private set

    /**
     * In case this is a message, then that message has a body.
     */
    var messageBody: String? = null
        private set

    /**
     * If it is a message, then that message will have a caller.
     */
    var callerName: String? = null
        private set

    var hasIncidentWaypoints: Boolean = false

    /**
     * A task counts as a message only when messageId is positive. fromJson defaults the id to 0,
     * so an absent id never qualifies. This check and isIncident do not look at type.
     */
    fun isMessage(): Boolean {
        return messageId > 0
    }

    fun isIncident(): Boolean {
        return incidentId > 0
    }

    /**
     * Task type.
     */
    enum class Type private constructor(private val apiVal: Int) {
        NONE(0),
        INCIDENT(1),
        MESSAGE(2);

        fun apiValue(): Int {
            return apiVal
        }

        companion object {
            /**
             * Unknown or missing API values, including the -1 default used by fromJson, map to
             * NONE instead of throwing.
             */
            internal fun fromApi(apiVal: Int): Type {
                for (to in Type.values()) {
                    if (to.apiVal == apiVal) {
                        return to
                    }
                }
                return NONE
            }
        }
    }


    /**
     * Copies every field, including the private messageKindId, so afterwards the receiver equals
     * the source.
     */
    fun copy(item: TaskDescriptor) {
        this.type = item.type
        this.description = item.description
        this.locationDisplayName = item.locationDisplayName
        this.iconUri = item.iconUri
        this.timeStamp = item.timeStamp
        this.distanceMeters = item.distanceMeters
        this.incidentId = item.incidentId
        this.messageId = item.messageId
        this.longitude = item.longitude
        this.latitude = item.latitude
        this.messageKindId = item.messageKindId
        this.messageHeader = item.messageHeader
        this.messageBody = item.messageBody
        this.callerName = item.callerName
        this.hasIncidentWaypoints = item.hasIncidentWaypoints
    }

    override fun toString(): String {
        return "Type: " + type?.name +
                " desc: " + description +
                ", when " + Date(timeStamp)
    }

    /**
     * Identity is type plus the incident and message ids. Text, position and time are ignored, so
     * an updated task still equals its older copy.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TaskDescriptor) return false

        return !(incidentId != other.incidentId
                || messageId != other.messageId
                || type != other.type)

    }

    /**
     * Mixes the same three fields as equals, so equal tasks hash alike. Each Long folds its high
     * 32 bits into its low 32 bits, e.g. id 5 contributes 5.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (incidentId xor (incidentId ushr 32)).toInt()
        result = 31 * result + (messageId xor (messageId ushr 32)).toInt()
        return result
    }

    override fun fromJson(jsonParser: JsonParser): Jsonable? {
        this.type = Type.fromApi(jsonParser.parseInt("DashboardQueryResponseItemType", -1))
        // The incident kind name is preferred. When it is absent, the message header becomes the
        // description.
        this.description = jsonParser.safeStr("IncidentKindName", jsonParser.safeStr("MessageHeader", ""))
        // Line breaks are stripped so the location reads as a single line.
        this.locationDisplayName = jsonParser.safeStr("LocationDisplayName", "").replace("\n", "")
        this.longitude = jsonParser.dbl("Longitude", Double.NaN)
        this.latitude = jsonParser.dbl("Latitude", Double.NaN)

        val iconUrl = jsonParser.safeStr("IconURL", "")
        // An empty URL gives Uri.EMPTY, so iconUri is never null after parsing.
        this.iconUri = if (iconUrl.isNotEmpty()) Uri.parse(iconUrl) else Uri.EMPTY

        // -1 when the date is missing or cannot be parsed.
        this.timeStamp = DateHelpers.parseIso(jsonParser.str("CreatedDateTime", ""))?.time ?: -1
        this.distanceMeters = jsonParser.dbl("Distance", -1.0)
        this.incidentId = jsonParser.lng("IncidentId", 0)
        this.messageId = jsonParser.lng("MessageId", 0)
        this.messageKindId = jsonParser.parseInt("MessageKindId", 0)
        this.messageHeader = jsonParser.str("MessageHeader", "")
        this.messageBody = jsonParser.str("MessageBody", "")
        this.callerName = jsonParser.str("CallerDisplayName", "")
        this.hasIncidentWaypoints = jsonParser.bool("HasIncidentWaypoints", false)
        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder(
                "DashboardQueryResponseItemType" to (type?.apiValue() ?: 0),
                "IncidentKindName" to description,
                "LocationDisplayName" to locationDisplayName,
                "Longitude" to longitude,
                "Latitude" to latitude,
                "IconURL" to iconUri,
                "CreatedDateTime" to DateHelpers.formatIso(timeStamp),
                "Distance" to distanceMeters,
                "IncidentId" to incidentId,
                "MessageId" to messageId,
                "MessageKindId" to messageKindId,
                "MessageHeader" to messageHeader,
                "MessageBody" to messageBody,
                "CallerDisplayName" to callerName,
                "HasIncidentWaypoints" to hasIncidentWaypoints
        ).get()
    }
}
