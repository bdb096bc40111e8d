/*
 * Parses a list of selectable status records from a grouped JSON layout and writes them back in
 * the same shape. fromJson keeps only groups titled updates and flattens their Items into
 * statuses. toJson emits a single group titled Updates, which fromJson accepts again because the
 * title match ignores case.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DynamicStatuses: Jsonable {
    var statuses = ArrayList<StatusRecord>()

    override fun fromJson(jsonParser: JsonParser): DynamicStatuses {
        // Existing statuses are dropped first, and the records of several matching groups are
        // appended one after another.
        statuses.clear()
        val rootItems = jsonParser.jsonArrayParser("Items").iterable()
        rootItems.forEach {
            if (it.safeStr("Title", "").equals("updates", true)) {
                statuses.addAll(
                        it.jsonArrayParser("Items").asJsonableArrayList(StatusRecord::class.java)
                )
            }
        }

        return this
    }

    override fun toJson(): JSONObject {
        try {
            val array = JSONArray()
            statuses.forEach {
                array.put(it.toJson())
            }
            return JSONObject()
                    .put("Items", JSONArray().put(
                            JSONObject()
                                    .put("Title", "Updates")
                                    .put("Items", array)
                    ))
        }
        catch (e: JSONException) {
            // On a JSON error the result is an empty object with no Items key.
            return JSONObject()
        }
    }

    fun isValid() = true

    class StatusRecord: Jsonable {
        var id: String? = null
        var name: String? = null
        var iconUrl: String? = null
        var isAllowText = false
        /**
         * userText is set by neither fromJson nor toJson, so it does not survive a round trip.
         */
        var userText: String? = null         //process only, not serialized

        override fun fromJson(jsonParser: JsonParser): StatusRecord {
            id = jsonParser.str("ID", "")
            name = jsonParser.str("Name", "")
            iconUrl = jsonParser.str("IconUrl", "")
            isAllowText = jsonParser.bool("AllowText", false)
            return this
        }

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                // If a put throws, the returned object keeps only the keys written before the
                // failure.
                try {
                    put("ID", id)
                    put("Name", name)
                    put("IconUrl", iconUrl)
                    put("AllowText", isAllowText)
                }
                catch (e: JSONException) {

                }
            }
        }
    }
}
