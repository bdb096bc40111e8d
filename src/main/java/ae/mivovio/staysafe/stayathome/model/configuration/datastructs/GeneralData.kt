/*
 * Keeps server-supplied settings as key/value pairs read from a JSON array, looked up either by a
 * known Keys constant or by a raw string. fromJson replaces all pairs under the instance lock, and
 * toJson writes them back as Key/Value objects.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.toList
import ae.mivovio.staysafe.stayathome.utils.strings.neitherNullNorEmpty
import org.json.JSONArray
import org.json.JSONObject

class GeneralData() {
    /**
     * Each constant's value is the exact Key string looked up in items.
     */
    enum class Keys(val value: String) {
        TCP_URL("TcpUrl"),
        LIVE_CHAT_URL("LiveChatUrl"),
        VOICE_LAYER_URL("WellaNorURL"),
        VOICE_LAYER_APP_ID("WellaNorAppId"),
        VOICE_LAYER_MOBILE_KEY("WellaNorMobileKey"),
        VOICE_LAYER_MOBILE_SECRET("WellaNorMobileSecret"),
        GOOGLE_MAPS_MOBILE_KEY("GmapMobileKey"),
        VOICE_LAYER_FIREBASE_APP_ID("WellaNorFirebaseAppId"),
        VOICE_LAYER_FIREBASE_API_KEY("WellaNorFirebaseApiKey")
    }

    class Item {
        var key = ""
        var value = ""

        fun fromJson(jsonObject: JSONObject): Item {
            val jsonParser = JsonParser(jsonObject)
            key = jsonParser.safeStr("Key", "")
            value = jsonParser.safeStr("Value", "")
            return this
        }

        fun toJson(): JSONObject {
            return JsonBuilder()
                .add("Key", key)
                .add("Value", value)
                .get()
        }
    }

    private val items = HashMap<String, Item>()

    /**
     * Counts as valid when either the TcpUrl or the LiveChatUrl value passes neitherNullNorEmpty;
     * other keys are not checked.
     */
    fun isValid() = get(Keys.TCP_URL).neitherNullNorEmpty() || get(Keys.LIVE_CHAT_URL).neitherNullNorEmpty()

    fun get(key: Keys): String? = items.get(key.value)?.value
    fun get(key: String): String? = items.get(key)?.value

    @Synchronized
    fun fromJson(jsonArray: JSONArray?): GeneralData {
        // A null array keeps the current pairs; otherwise they are replaced, a repeated Key keeps
        // its last Value, and an entry with no Key is stored under the empty string.
        jsonArray?.run {
            items.clear()
            items.putAll(
                toList {
                    Item().fromJson(it)
                }.associateBy {
                    it.key
                }
            )
        }

        return this
    }

    @Synchronized
    fun toJson(): JSONArray {
        val array = JSONArray()
        items.values.forEach { it.run { array.put(toJson() ) } }
        return array
    }
}
