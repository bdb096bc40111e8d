/*
 * Holds PTT push fields read from either a string map or a Bundle, and both paths go through the
 * map constructor. Each field falls back to an empty string, so none is null. toBundle writes the
 * same nine keys back.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import android.os.Bundle

class PTTPNData(map: Map<String, String>) : PNPayload {

    /**
     * Reads each key with an empty-string default, then passes the resulting map to the primary
     * constructor.
     */
    constructor(bundle: Bundle) : this(mapOf(
        "ptt_invite_creation_time" to bundle.getString("ptt_invite_creation_time", ""),
        "ptt_group_id" to bundle.getString("ptt_group_id", ""),
        "Display" to bundle.getString("Display", ""),
        "ptt_group_name" to bundle.getString("ptt_group_name", ""),
        "ptt_action_type" to bundle.getString("ptt_action_type", ""),
        "o" to bundle.getString("o", ""),
        "Id" to bundle.getString("Id", ""),
        "oid" to bundle.getString("oid", ""),
        "ptt_channel_id" to bundle.getString("ptt_channel_id", "")

    ))

    /**
     * The fallback covers keys that are missing from a map passed in directly.
     */
    private val pttInviteCreationTime = map["ptt_invite_creation_time"] ?: ""
    private val pttGroupId = map["ptt_group_id"] ?: ""
    val display = map["Display"] ?: ""
    val pttGroupName = map["ptt_group_name"] ?: ""
    private val pttActionType = map["ptt_action_type"] ?: ""
    val o = map["o"] ?: ""
    val id = map["Id"] ?: ""
    val oid = map["oid"] ?: ""
    val pttChannelId = map["ptt_channel_id"] ?: ""


    // Only pushes carrying this code are treated as PTT data
    val isValid get() = o == "mmis_150"

    /**
     * The private fields are written too, so passing this Bundle to the Bundle constructor
     * rebuilds an instance with the same values.
     */
    fun toBundle(): Bundle {
        val b = Bundle()
        b.putString("ptt_invite_creation_time", pttInviteCreationTime)
        b.putString("ptt_group_id", pttGroupId)
        b.putString("Display", display)
        b.putString("ptt_group_name", pttGroupName)
        b.putString("ptt_action_type", pttActionType)
        b.putString("o", o)
        b.putString("Id", id)
        b.putString("oid", oid)
        b.putString("ptt_channel_id", pttChannelId)
        return b
    }

}
