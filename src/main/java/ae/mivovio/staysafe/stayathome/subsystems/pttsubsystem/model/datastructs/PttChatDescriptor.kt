/*
 * Fills a chat stream from a parser over group JSON, mapping group, channel, creator, member and
 * date keys onto its own fields and the base stream's fields. fromJson runs the base parse first,
 * then overwrites name, avatarUrl and modifiedTimeStamp with group-specific keys, so that order
 * must stay. Missing strings become empty, and date parses that throw become -1.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser

class PttChatDescriptor : PttStream() {
    var groupId = ""
    var channelId = ""
    var creatorId: Long = -1
    var creationTs: Long = -1
    var groupMembers: List<PttUserDescriptor> = listOf()
    var channelName: String = ""

    override fun fromJson(jsonParser: JsonParser): PttChatDescriptor {
        super.fromJson(jsonParser)

        groupId = jsonParser.str("PttGroupId") ?: ""
        channelId = jsonParser.str("PttChannelId") ?: ""
        name = jsonParser.str("PttGroupName") ?: ""
        creatorId = jsonParser.lng("CreatorId", -1)
        creationTs = try{
            DateHelpers.iso2msec(jsonParser.str("CreationDateTime") ?: "")
        }catch(e: Exception){
            -1
        }

        val membersJson = jsonParser.jsonArray("PttGroupMembers")
        groupMembers = (0 until membersJson.length()).mapNotNull {
            PttUserDescriptor().fromJson(JsonParser(membersJson.optJSONObject(it)))
        }

        avatarUrl = jsonParser.str("IconUrl")?:""
        channelName = jsonParser.str("PttChannelName")?:""
        modifiedTimeStamp = try{
            DateHelpers.iso2msec(jsonParser.str("LastConversationDate") ?: "")
        }catch(e: Exception){
            -1
        }

        return this
    }

    override fun isValid(): Boolean {
        // groupId and channelId must hold non-blank text, so an object left with the empty
        // defaults is invalid.
        return super.isValid() && name != null && groupId.isNotBlank() && channelId.isNotBlank()
    }
}
