/*
 * Turns one mission JSON object into a mutable incident model. fromJson reads status, kind,
 * location, caller and SLA fields from IncidentDetailsSection/IncidentDetailsData, the user list
 * from UsersActiveInIncident, and the last comment from IncidentCommentSection. Until fromJson
 * runs, every field holds its default, so isValid, isClosed and locationIsValid only give useful
 * answers after parsing. UserInIncident and CallerDetails write themselves back to JSON under the
 * keys they were read from.
 */
package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.utils.date.iso2msec
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.toList
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import org.json.JSONException
import org.json.JSONObject

class Query3ForIncident {
    companion object {
        private const val LOG_TAG = "Query3ForIncident"

        // user states in which the incident member is considered removed / rejected
        private val abortedStates = setOf(300, 301, 252, 253, 310, 250, 251)

        /**
         * A null incident fails the check, and so do the Double.MAX_VALUE defaults used when
         * coordinates are absent. For example, latitude 25.2 with longitude 55.3 passes, while an
         * unparsed incident does not.
         */
        fun locationIsValid(query3: Query3ForIncident?): Boolean {
            return query3 != null && Math.abs(query3.latitude) <= 360.0 && Math.abs(query3.longitude) <= 360.0
        }
    }

    /**
     * Set from StatusId, or -1 if that key is missing. isValid requires a positive value, and
     * isClosed treats 100 or more as closed.
     */
    var statusId = 0
    var activateSOSWhenSLADone = false

    /** state on which all units are completed ?*/
    var isAllDone = false

    var incidentKindName: String? = null
    private var incidentKindIconUrl: String? = null
    private var missionTime: String? = null
    var locationDisplayName: String? = null
    private var incidentCreatorId: Long = 0
    var priorityLevel: Int = 0
        private set
    var description: String? = null
    var lastComment: String? = null
    var pttChannelId: String? = null
    /**
     * Double.MAX_VALUE marks a missing coordinate, and locationIsValid relies on that marker.
     */
    var longitude = Double.MAX_VALUE
    var latitude = Double.MAX_VALUE

    var callerDetails: CallerDetails? = null
        private set
    var incidentSLA: IncidentSLA? = null
    var usersInIncident = emptyList<UserInIncident>()
        private set

    /**
     * Every value is -1 when json is null. The two configured values also fall back to -1 when
     * their key is missing, and the two times are ISO strings converted by iso2msec.
     */
    class IncidentSLA(json: JSONObject?) {
        val configuredArrivalTime: Long = json?.optLong("ConfiguredArrivalTime", -1) ?: -1
        val configuredCompletionTime: Long = json?.optLong("ConfiguredCompletionTime", -1) ?: -1
        val arrivalTime: Long = json?.optString("ArrivalTime")?.iso2msec() ?: -1
        val completionTime: Long = json?.optString("CompletionTime")?.iso2msec() ?: -1
    }

    class UserInIncident {
        var userId = 0L
        var userName: String? = null
        var userIconUrl: String? = null
        var userStatus = 0
        var statusIconUrl: String? = null
        var userStatusShortDesc: String? = null
        var activeInIncident = false

        /**
         * Fills this instance in place and returns it, which lets toList construct and parse in
         * one step. The status key is the lower-case "userStatus", and toJson writes that same
         * key.
         */
        fun fromJson(json: JSONObject) : UserInIncident {
            val jd = JsonParser(json)
            userId = jd.lng("UserId", 0)
            userName = jd.str("UserName", "")
            userIconUrl = jd.str("UserIconUrl", "")
            userStatus =  jd.parseInt("userStatus", -1)
            statusIconUrl = jd.str("StatusIcon", "")
            userStatusShortDesc = jd.str("UserStatusShortDesc", "")
            activeInIncident = jd.bool("IsActiveInMission", false)
            return this
        }

        /**
         * Uses the keys fromJson reads. Any JSONException is swallowed, so the returned object may
         * be partial.
         */
        fun toJson() : JSONObject {
            val json = JSONObject()
            try {
                json.put("UserId", userId)
                json.put("UserName", userName)
                json.put("UserIconUrl", userIconUrl)
                json.put("userStatus", userStatus)
                json.put("StatusIcon", statusIconUrl)
                json.put("UserStatusShortDesc", userStatusShortDesc)
                json.put("IsActiveInMission", activeInIncident)
            } catch (e: JSONException) {
            }
            return json
        }
    }

    /**
     * Reads straight from the IncidentDetailsData parser rather than a nested object, so the
     * caller fields sit beside the incident fields.
     */
    class CallerDetails(json: JsonParser) {
        val callingPersonName = json.safeStr("CallingPersonName")
        val callingPersonPhone: String = json.safeStr("CallingPersonPhone")
        private val callerPhoneNumberSearchField = json.safeStr("CallerPhoneNumberSearchField")
        private val callingPersonTitle = json.parseInt("CallingPersonTitle", 0)

        fun toJson(): JSONObject {
            return JsonBuilder()
                .add("CallingPersonName", callingPersonName)
                .add("CallingPersonPhone", callingPersonPhone)
                .add("CallerPhoneNumberSearchField", callerPhoneNumberSearchField)
                .add("CallingPersonTitle", callingPersonTitle)
                .get()
        }
    }

    val isClosed: Boolean
        get() = statusId >= 100

    /**
     * An unparsed instance (status 0, null kind name) fails this check. So does a parse that
     * lacked StatusId, because the status is then -1.
     */
    fun isValid(): Boolean {
        return !incidentKindName.isNullOrEmpty() && statusId > 0
    }

    /**
     * Overwrites the parsed fields of this instance and returns it for chaining.
     */
    fun fromJson(singleMissionJson: JSONObject) : Query3ForIncident {
        val singleMission = JsonParser(singleMissionJson)
        val incidentDetailsData = singleMission.jsonParser("IncidentDetailsSection").jsonParser("IncidentDetailsData")

        statusId = incidentDetailsData.parseInt("StatusId", -1)
        isAllDone = incidentDetailsData.bool("IsAllDone", false)
        activateSOSWhenSLADone = incidentDetailsData.bool("ActivateSOSWhenSLADone", false)
        incidentKindName = incidentDetailsData.str("IncidentKindName", "")
        incidentKindIconUrl = incidentDetailsData.str("IncidentKindIconUrl", "")
        missionTime = incidentDetailsData.str("MissionTime", "0000-00-00T00:00Z")
        locationDisplayName = incidentDetailsData.str("LocationDisplayName", "")
        incidentCreatorId = incidentDetailsData.lng("MissionCreator", -1)
        priorityLevel = incidentDetailsData.parseInt("PriorityLevel", -1)
        description = incidentDetailsData.str("Description", "")
        pttChannelId = incidentDetailsData.str("PttChannelId")

        val coords = incidentDetailsData.jsonParser("Location").jsonParser("Coordinates")
        longitude = coords.dbl("Longitude", Double.MAX_VALUE)
        latitude = coords.dbl("Latitude", Double.MAX_VALUE)

        // Replaces the previous list with fresh UserInIncident objects, one per array element.
        usersInIncident = singleMission.jsonArray("UsersActiveInIncident").toList { UserInIncident().fromJson(it) }

        lastComment = singleMission.jsonParser("IncidentCommentSection").jsonParser("LastIncidentCommentItem").str("Comment", "")
        callerDetails = CallerDetails(incidentDetailsData)
        // If json("IncidentSLA") returns null, every SLA value is -1.
        incidentSLA = IncidentSLA(incidentDetailsData.json("IncidentSLA"))
        return this
    }

    /**
     * @return the user with the given id, or null (with a warning) if the user is not in this incident
     */
    fun userInIncidentFor(userId: Long) : UserInIncident? {
        // Returns the first entry with a matching userId. Any later duplicates are never reached.
        val userInIncident = usersInIncident.find { it.userId == userId}
        if (userInIncident == null) {
            Log.w(LOG_TAG, "User $userId not found in incident. ")
        }
        return userInIncident
    }

    /**
     * check if the user status means the user was removed from the incident
     */
    fun isUserRemoved(userStatus: Int) = abortedStates.contains(userStatus)
}
