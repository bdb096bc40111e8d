package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import org.json.JSONObject

/**
 * Wrapper class for PTT create channel response
 */
@Suppress("MemberVisibilityCanBePrivate")
class PttChannelQueryDesc(masterJson : JSONObject) {

    /**
     * Null when the response has no PttGroup; every group field below is then null, and isArchived
     * is false.
     */
    private val pttGroup: JSONObject? = masterJson.optJSONObject("PttGroup")

    /**
     * A missing ErrorId counts as None (0); a code with no matching entry becomes Unknown.
     */
    val errorId = GroupCreateErrorType.valueOf(masterJson.optInt("ErrorId", GroupCreateErrorType.None.value))
    val isArchived = pttGroup?.optBoolean("IsArchived", false) ?: false
    val pttChannelId = pttGroup?.optString("PttChannelId")
    val pttGroupId = pttGroup?.optString("PttGroupId")
    val pttGroupName = pttGroup?.optString("PttGroupName")

    /**
     * Null when the member array is absent; getJSONObject throws if an element is not an object.
     */
    val pttGroupMembers: List<GroupMember>? = pttGroup?.optJSONArray("PttGroupMembers")?.let {
        val members = ArrayList<GroupMember>()
        for(i in 0 until it.length())
            members.add(GroupMember(it.getJSONObject(i)))
        members
    }

    val iconUrl = pttGroup?.optString("IconUrl")
    val pttChannelName = pttGroup?.optString("PttChannelName")
    /**
     * If PttGroup is absent, iso2msec receives null rather than the empty default.
     */
    val lastConversationDate = DateHelpers.iso2msec(pttGroup?.optString("LastConversationDate", ""))
    val groupType = pttGroup?.optInt("PttGroupType")
    val incidentId = pttGroup?.optLong("ObjectId")

    /**
     * Util to contain info of a specific group member received in a query
     */
    class GroupMember(json: JSONObject) {
        // -1 marks a member without a UserId.
        val userId: Long = json.optLong("UserId", -1)
        val userDisplayName: String = json.optString("UserDisplayName")
        val pictureUrl: String = json.optString("PictureUrl")
        val userName: String = json.optString("UserName")
        val lastSeen = DateHelpers.iso2msec(json.optString("LastSeen", ""))
    }

    /**
     * In case there are sever errors in the group creation process, those value hold all available
     * error codes.
     */
    enum class GroupCreateErrorType(val value: Int) {
        None(0),
        IncidentNotAvailableForPtt(1),
        IncidentEmptyActiveInIncident(2),
        Unknown(-1);

        companion object {
            fun valueOf(value: Int?): GroupCreateErrorType =
                try {
                    // A null code is looked up as -1. first() throws when nothing matches, and the
                    // catch turns that into Unknown.
                    GroupCreateErrorType.values().first {
                        it.value == (value ?: Unknown.value)
                    }
                } catch (e: Exception) {
                    Unknown
                }
        }
    }

    fun toJson(): JSONObject {
        // Only the PttGroup object is written out, so ErrorId is not kept.
        return JsonBuilder().add("PttGroup", pttGroup).get()
    }

    /**
     * Returns if query if valid
     * Criteria:
     *      (1) Query must contain valid channel id
     *      (2) No errors in query
     */
    fun isValid(): Boolean {
        // Any error, including Unknown, or an empty channel id makes the query invalid.
        return errorId == GroupCreateErrorType.None && !pttChannelId.isNullOrEmpty()
    }
}
