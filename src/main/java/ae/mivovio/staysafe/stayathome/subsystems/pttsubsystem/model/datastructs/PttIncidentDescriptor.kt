/*
 * Holds one incident as a PTT stream, adding the incident's id, kind, place and time and its PTT
 * channel and group data to the base stream fields. Data can come from three places: fromJson
 * restores a saved copy, fromQuery3 fills in the first incident of a query result, and the
 * channelQueryDesc setter copies channel data out of a descriptor. Fields set by the setter
 * overwrite earlier values. So assigning channelQueryDesc after the plain fields lets the
 * descriptor win. Base fields are always handled first, in duplicate, fromJson and toJson.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttQuery3Result
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.strings.orIfEmpty

import java.util.Date

import org.json.JSONObject

/**
 * PTT stream describing an incident together with its PTT group data.
 */
class PttIncidentDescriptor : PttStream() {
    /**
     * -1 means no incident is known yet, and isValid rejects it.
     */
    var incidentId : Long   = -1
    var incidentKindName : String = ""
    var locationDisplayName : String = ""
    /**
     * Epoch milliseconds, with -1 meaning unset; toString still formats it as a Date.
     */
    var incidentTime : Long = -1
    var pttChannelId : String? = null
    var pttGroupName : String? = null
    var pttGroupMembersCount : Int = 0
    var channelQueryDesc : PttChannelQueryDesc? = null
        set(value) {
            // A null descriptor leaves every derived field as it is and only clears the stored
            // reference.
            value?.let {
                // A descriptor with no incident id resets incidentId to -1, so the stream becomes
                // invalid.
                incidentId = it.incidentId ?: -1L
                // Taking the larger value means an older conversation date never moves the
                // timestamp backward, for example 5000 against 3000 stays 5000.
                modifiedTimeStamp = maxOf(modifiedTimeStamp, it.lastConversationDate)
                // group names carry a " (N)" suffix; strip it to get the kind name
                incidentKindName = incidentKindName.orIfEmpty(it.pttGroupName?.replace("(.*) \\([0-9]+\\)$".toRegex(), "\$1") ?: "")
                pttChannelId = it.pttChannelId
                pttGroupName = it.pttGroupName
                pttGroupMembersCount = it.pttGroupMembers?.size ?: 0
            }
            field = value
        }

    /**
     * Prefers the PTT channel id and falls back to the base channel's id only when pttChannelId is
     * null.
     */
    override val vlChannelId: String? get() = pttChannelId ?: super.vlChannelId

    /**
     * Unlike the base check, this needs no channelDesc or name, only a non-negative incident id.
     */
    override fun isValid(): Boolean = incidentId >= 0

    override fun toString(): String {
        val fields = listOf(
            "incidentId" to incidentId,
            "incidentKindName" to incidentKindName,
            "locationDisplayName" to locationDisplayName,
            "incidentTime" to Date(incidentTime),
            "pttGroupName" to pttGroupName,
            "pttGroupMembersCount" to pttGroupMembersCount,
            "super" to super.toString()
        )

        return "PttIncidentDescriptor " +  fields.joinToString(separator = "\n") { "${it.first}: ${it.second}" }

    }

    /**
     * This is an overload rather than an override, and it copies the base fields first.
     * channelQueryDesc is copied last, so its setter can replace incidentId and the PTT fields
     * with values derived from the shared descriptor.
     */
    fun duplicate(other: PttIncidentDescriptor) {
        super.duplicate(other)
        incidentId = other.incidentId
        incidentKindName = other.incidentKindName
        locationDisplayName = other.locationDisplayName
        incidentTime = other.incidentTime
        pttChannelId = other.pttChannelId
        pttGroupName = other.pttGroupName
        pttGroupMembersCount = other.pttGroupMembersCount
        channelQueryDesc = other.channelQueryDesc
    }
    override fun fromJson(jsonParser: JsonParser) : PttStream {
        super.fromJson(jsonParser)
        incidentId = jsonParser.lng("incidentId", incidentId)
        incidentKindName = jsonParser.safeStr("incidentKindName", incidentKindName)
        locationDisplayName = jsonParser.safeStr("locationDisplayName", locationDisplayName)
        incidentTime = jsonParser.lng("incidentTime", incidentTime)
        pttChannelId = jsonParser.safeStr("pttChannelId", pttChannelId ?: "")
        pttGroupName = jsonParser.safeStr("pttGroupName", pttGroupName ?: "")
        pttGroupMembersCount = jsonParser.parseInt("pttGroupMembersCount", pttGroupMembersCount)
        // A descriptor is built only when the key holds a non-empty object, and it is assigned last.
        // Its setter therefore overrides incidentId and the PTT fields read just above.
        channelQueryDesc = jsonParser.json("channelQueryDesc")?.takeIf { it.length() > 0 }?.let { PttChannelQueryDesc(it) }


        return this
    }

    /**
     * A missing descriptor is written as an empty object. fromJson skips empty objects, so a round
     * trip does not create a descriptor.
     */
    override fun toJson(): JSONObject =
        JsonBuilder()
            .add( "incidentId", incidentId)
            .add( "incidentKindName", incidentKindName)
            .add( "locationDisplayName", locationDisplayName)
            .add( "incidentTime", incidentTime)
            .add( "pttChannelId", pttChannelId)
            .add( "pttGroupName", pttGroupName)
            .add( "pttGroupMembersCount", pttGroupMembersCount)
            .add("channelQueryDesc", channelQueryDesc?.toJson() ?: JSONObject())
            .merge(super.toJson())
            .get()


    /**
     * Only the first incident is used. A null result or an empty incident list leaves the object
     * unchanged, and the object is returned for chaining.
     */
    fun fromQuery3(q3results: PttQuery3Result?): PttIncidentDescriptor {
        q3results?.incidents?.firstOrNull()?.let {
            // name and incidentKindName both take the incident kind, so the base display name
            // matches the kind.
            name = it.incidentKindName
            locationDisplayName = it.locationDisplayName
            avatarUrl = it.incidentKindIconUrl
            incidentKindName = it.incidentKindName
            incidentTime = it.missionTime
            pttChannelId = it.pttChannel
            pttGroupName = it.pttGroupName
            pttGroupMembersCount = it.pttMembersCount
            incidentId = it.incidentId
            modifiedTimeStamp = maxOf(it.pttLastConvesationDate, modifiedTimeStamp)
       }
        return this
    }

    /**
     * With a member list of 5 that includes userId, the result is 4. The member list is used even
     * when it does not contain userId.
     */
    fun membersCountExcept(userId: Long): Int {
        channelQueryDesc?.pttGroupMembers?.let { members ->
            return members.count { member -> member.userId != userId }
        }
        // Fallback to pttGroupMembersCount if channelQueryDesc is not available
        return pttGroupMembersCount
    }
}
