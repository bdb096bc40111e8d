package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

/**
 * Wakeup call message, serialized to and from JSON.
 */
class WakeupCallMessage : Jsonable {
    private var msg: String? = null
    private var echo = false
    var purpose: String? = ""

    /**
     * Builder-style setters return this instance so calls can be chained before toJson.
     */
    fun setMsg(msg: String ): WakeupCallMessage = apply {
        this.msg = msg
    }

    fun withPurpose(purpose: String): WakeupCallMessage = apply {
       this.purpose = purpose
    }

    /**
     * Internal method for JSON parsing
     * @hide
     */
    override fun fromJson(jsonParser: JsonParser): WakeupCallMessage {
        msg = jsonParser.str("Msg", msg)
        echo = jsonParser.bool("Echo", echo)
        purpose = jsonParser.str(PURPOSE, purpose)
        return this
    }

    /**
     * Internal method for JSON serialization
     * @hide
     */
    override fun toJson(): JSONObject {
        // Writes the same three keys that fromJson reads.
        return toJsonBuilder().get()
    }

    internal fun toJsonBuilder():JsonBuilder {
        return JsonBuilder()
                .add("Msg", msg)
                .add("Echo", echo)
                .add(PURPOSE, purpose)
    }

    /**
     * Parse the transmitted Wakeup Call Message
     * @param jsonStr The jsonStr to parse
     */
    fun parse(jsonStr: String): WakeupCallMessage {
        // Parses into this instance and returns it; no new message is created, so fields absent
        // from the JSON are handled by fromJson on the existing object.
        return fromJson(JsonParser(jsonStr))

    }

    companion object {
        private const val PUSH_NOTIFICATION_WAKEUP_ECHO = "Echo"
        private const val PURPOSE = "Purpose"
    }
}
