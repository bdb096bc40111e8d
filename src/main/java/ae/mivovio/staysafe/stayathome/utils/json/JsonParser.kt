/*
 * Reads typed values from a JSONObject without throwing. Every accessor returns a caller-supplied
 * default, an empty container or null when a key is missing or has the wrong type. The string
 * constructor parses its input once and falls back to an empty object on empty or malformed text.
 * Nested objects and arrays are wrapped in new JsonParser or JsonArrayParser instances, so a
 * lookup chain never yields null.
 */
package ae.mivovio.staysafe.stayathome.utils.json

import ae.mivovio.staysafe.stayathome.utils.threading.ThresholdStopwatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonParser {

    private val jsonToParse: JSONObject

    @JvmOverloads
    constructor(fromString: String? = null) {

        // Times the parse below and passes the elapsed result to printIfOver after construction.
        val stopwatchB = ThresholdStopwatch()

        var parsed = JSONObject()
        if (!fromString.isNullOrEmpty()) {
            try {
                parsed = JSONObject(fromString)
            } catch (ignored: JSONException) {
            }
        }
        this.jsonToParse = parsed

        stopwatchB.printIfOver(100, "JsonParser takes long")
    }

    constructor(jsonObject: JSONObject?) {
        this.jsonToParse = jsonObject ?: JSONObject()
    }

    fun str(key: String, defaultValue: String? = null): String? {
        // isNull is true for both a missing key and JSON null, so either case returns
        // defaultValue.
        val json = if (jsonToParse.isNull(key)) null else jsonToParse
        // optString converts non-string values to text. For example, {"a":5} gives "5", not the
        // default.
        return json?.optString(key) ?: defaultValue
    }

    @JvmOverloads
    fun safeStr(key: String, defaultValue: String = ""): String {
        return str(key, defaultValue) ?: defaultValue
    }

    fun json(key: String): JSONObject? {
        return jsonToParse.optJSONObject(key)
    }

    fun jsonParser(key: String): JsonParser {
        // A missing or non-object key yields a parser over an empty object.
        return JsonParser(json(key) ?: JSONObject())
    }

    fun dbl(key: String, defaultValue: Double): Double {
        return try {
            // opt methods already return the default for absent or unconvertible values, so the
            // catch is a fallback only.
            jsonToParse.optDouble(key, defaultValue)
        } catch (ignored: JSONException) {
            defaultValue
        }

    }

    fun lng(key: String, defaultValue: Long): Long {
        return try {
            jsonToParse.optLong(key, defaultValue)
        } catch (ignored: JSONException) {
            defaultValue
        }

    }

    fun bool(key: String, defaultValue: Boolean): Boolean {
        return try {
            jsonToParse.optBoolean(key, defaultValue)
        } catch (ignored: JSONException) {
            defaultValue
        }

    }

    fun parseInt(key: String, defaultValue: Int): Int {
        return try {
            jsonToParse.optInt(key, defaultValue)
        } catch (ignored: JSONException) {
            defaultValue
        }

    }

    fun <T> array(key: String, containedPrimitive: Class<T>): ArrayList<T> {
        val items = ArrayList<T>()

        try {
            // Throws when the key is absent or isn't an array, which leaves the list empty.
            val jsonArray = jsonToParse.getJSONArray(key)

            val size = jsonArray.length()

            for (i in 0 until size) {
                // The element's runtime class must match containedPrimitive. The first mismatch
                // throws and ends the loop, keeping the earlier items. For example, [1,"x",2] read
                // as Integer gives [1].
                val item = containedPrimitive.cast(jsonArray.get(i))

                if (item != null) {
                    items.add(item)
                }
            }
        } catch (ignored: Exception) {
        }

        return items
    }

    fun jsonArray(key: String): JSONArray {
        return try {
            jsonToParse.optJSONArray(key) ?: JSONArray()
        } catch (e: JSONException) {
            JSONArray()
        }

    }

    fun jsonArrayParser(key: String): JsonArrayParser {
        return JsonArrayParser(jsonArray(key))
    }

    @JvmOverloads
    fun has(address: String, nullMeansNo: Boolean = true): Boolean {
        // With nullMeansNo true, a key holding JSON null counts as absent.
        return jsonToParse.has(address) && (!nullMeansNo || !jsonToParse.isNull(address))
    }

    fun keys(): List<String> {
        val list = ArrayList<String>()
        for (key in jsonToParse.keys()) {
            list.add(key)
        }
        return list
    }

    val jsonObject: JSONObject
        get() = jsonToParse

    override fun toString(): String {
        return "JsonParser{" +
                "jsonToParse=" + jsonToParse +
                '}'.toString()
    }

    val isEmpty: Boolean
        get() = jsonToParse.length() <= 0
}
