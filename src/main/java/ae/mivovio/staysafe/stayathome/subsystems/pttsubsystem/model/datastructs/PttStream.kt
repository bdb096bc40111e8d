/*
 * Base PTT stream holding a channel, avatar, name and modification time, with JSON round-tripping
 * that subclasses extend by calling these methods first.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import io.wellanor.wellanorSdk.WellaNorChannel

import java.util.Date

import org.json.JSONObject

/**
 * PTT specific data structures
 */
open class PttStream : Jsonable {
    var channelDesc : WellaNorChannel? = null
    var avatarUrl : String? = null
    var name : String? = null // Incident.incidentKindName for incident streams
    /**
     * -1 means never modified. fromJson only raises this value, while touch and duplicate can set
     * it freely.
     */
    var modifiedTimeStamp: Long = -1L

    open val vlChannelId: String? get() = channelDesc?.id // intentional open

    override fun fromJson(jsonParser: JsonParser) : PttStream {
        // The channel object is not part of the JSON, so parsing clears it, and isValid then fails
        // until it is set again.
        channelDesc = null
        avatarUrl = jsonParser.str("avatarUrl", avatarUrl)
        name = jsonParser.str("name", name)
        // Keeps the newer value, so stale JSON cannot roll the timestamp back: a current 2000
        // against a stored 1500 stays 2000.
        modifiedTimeStamp = maxOf(modifiedTimeStamp, jsonParser.lng("modifiedTimeStamp", modifiedTimeStamp))
        return this
    }

    override fun toJson(): JSONObject =
            JsonBuilder()
                    .add("avatarUrl", avatarUrl)
                    .add("name", name)
                    .add("modifiedTimeStamp", modifiedTimeStamp)
                    .get()



    /**
     * Both a channel and a name are required.
     */
    open fun isValid(): Boolean = channelDesc != null && name != null
    open fun touch() {
        modifiedTimeStamp = TimeCalc.currMs()
    }
    /**
     * This is a plain copy, so unlike fromJson it can replace the timestamp with an older one.
     */
    fun duplicate(other : PttStream) {
        channelDesc = other.channelDesc
        avatarUrl = other.avatarUrl
        name = other.name
        modifiedTimeStamp = other.modifiedTimeStamp
    }
    override fun toString() = "${javaClass.simpleName}(channel=${channelDesc?.name}, name=$name, modifiedTimeStamp=${Date(modifiedTimeStamp)})"
}
