/*
 * Reads and writes one page of PTT incident query results, made of a total count and the incidents
 * under "IncidentQueryResponses". fromJson fills the object in place and returns it, and each
 * Incident does the same for its own fields. toJson writes the same keys back, so a stored result
 * can be read again by fromJson.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class PttQuery3Result: Jsonable {

    var total = 0
    var incidents: Array<Incident> = arrayOf()


    override fun fromJson(jsonParser: JsonParser): PttQuery3Result {
        // When "Total" is missing, the count defaults to 1, not to the array size.
        total = jsonParser.parseInt("Total", 1)
        // An entry that fails to parse becomes an empty incident
        jsonParser.jsonArrayParser("IncidentQueryResponses").apply { incidents = Array(jsonArray.length()) { try { Incident().fromJson(getJsonParser(it)) } catch (_: Exception) { Incident() } } }
        return this
    }

    override fun toJson(): JSONObject = JsonBuilder().add("Total", total).addArray("IncidentQueryResponses", incidents.asList()).get()

    /**
     * PTT query record
     */
    class Incident : Jsonable {
        // fromJson sets this to -1 when "IncidentId" is missing, so 0 only appears on an unparsed
        // object or on the empty incident used for a failed entry.
        var incidentId: Long = 0
        var incidentKindName: String = ""
        var incidentKindIconUrl: String = ""
        var locationDisplayName: String = ""
        var latitude = 0.0
        var longitude = 0.0
        var missionTime: Long = -1
        var pttChannel: String? = null
        var pttLastConvesationDate: Long = -1
        var pttGroupName: String? = null
        var pttMembersCount = 0
        var isArchivePtt = false
        override fun fromJson(jsonParser: JsonParser) = apply {
            incidentId = jsonParser.lng("IncidentId", -1)
            incidentKindName = jsonParser.safeStr("IncidentKindName")
            incidentKindIconUrl = jsonParser.safeStr("IncidentKindIconUrl")
            locationDisplayName = jsonParser.safeStr("LocationDisplayName")
            latitude = jsonParser.dbl("Latitude", 0.0)
            // "Longtitude" is the key read here and written in toJson, so both places must use the
            // same spelling for a stored result to load again.
            longitude = jsonParser.dbl("Longtitude", 0.0)
            // ISO strings become epoch milliseconds. toJson writes the millisecond number back,
            // not the ISO text, so that number is read as it is.
            missionTime = DateHelpers.msecOrIso2msec(jsonParser.safeStr("MissionTime"))
            // str with a null default leaves this null when the key is absent, and pttGroupName
            // below works the same way.
            pttChannel = jsonParser.str("PttChannelId", null)
            pttLastConvesationDate = DateHelpers.msecOrIso2msec(jsonParser.safeStr("PttLastConversationDate"))
            pttGroupName = jsonParser.str("PttGroupName", null)
            pttMembersCount = jsonParser.parseInt("PttGroupMembersCount", 0)
            isArchivePtt = jsonParser.bool("IsArchivePtt", false)
        }

        override fun toJson(): JSONObject = JsonBuilder()
            .add("IncidentId",incidentId)
            .add("IncidentKindName",incidentKindName)
            .add("IncidentKindIconUrl",incidentKindIconUrl)
            .add("LocationDisplayName",locationDisplayName)
            .add("Latitude",latitude)
            .add("Longtitude",longitude)
            .add("MissionTime",missionTime)
            .add("PttChannelId",pttChannel)
            .add("PttLastConversationDate",pttLastConvesationDate)
            .add("PttGroupName",pttGroupName)
            .add("PttGroupMembersCount",pttMembersCount)
            .add("IsArchivePtt",isArchivePtt)
            .get()
    }
}
