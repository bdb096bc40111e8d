/*
 * Holds a table of coded entries parsed from a JSON array into Items keyed by codeId. fromJson
 * replaces the whole table under the instance lock, and toJson writes it back with the same keys,
 * so the two round-trip.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.toList
import org.json.JSONArray
import org.json.JSONObject

class CodeTableData() {
    /**
     * init fills the fields from the given object; a missing numeric key leaves -1 and a missing
     * text key leaves an empty string.
     */
    class Item(jsonObject: JSONObject) {
        private var organizationId = -1
        var codeId = -1
        var codeTableId = -1
        private var codeTableDataId = ""
        private var delateId = -1
        private var businessRule1: String = ""
        private var businessRule2: String = ""
        private var audioUrl: String = ""
        var iconUrl: String = ""
        var description: String = ""

        init {
            val jsonParser = JsonParser(jsonObject)
            organizationId = jsonParser.parseInt("OrganizationId", -1)
            codeId = jsonParser.parseInt("CodeId", -1)
            codeTableId = jsonParser.parseInt("CodeTableId", -1)
            // str can return null here, so the elvis keeps the field non-null.
            codeTableDataId = jsonParser.str("CodeTableDataId", "") ?: ""
            delateId = jsonParser.parseInt("DelateId", -1)
            businessRule1 = jsonParser.safeStr("BusinessRule1", "")
            businessRule2 = jsonParser.safeStr("BusinessRule2", "")
            audioUrl = jsonParser.safeStr("AudioUrl", "")
            iconUrl = jsonParser.safeStr("IconUrl", "")
            description = jsonParser.safeStr("Description", "")
        }

        fun toJson(): JSONObject {
            return JsonBuilder()
                .add("OrganizationId", organizationId)
                .add("CodeId", codeId)
                .add("CodeTableId", codeTableId)
                .add("CodeTableDataId", codeTableDataId)
                .add("DelateId", delateId)
                .add("BusinessRule1", businessRule1)
                .add("BusinessRule2", businessRule2)
                .add("AudioUrl", audioUrl)
                .add("IconUrl", iconUrl)
                .add("Description", description)
                .get()
        }
    }

    private val items = HashMap<Long, Item>()

    fun isValid() = !items.isEmpty()
    fun getAll(): Collection<Item> = items.values

    @Synchronized
    fun fromJson(jsonArray: JSONArray?): CodeTableData {
        // A null array leaves the current entries in place; otherwise they are cleared and
        // replaced.
        jsonArray?.run {
            items.clear()
            // associateBy keeps the last Item for a repeated codeId, so two entries with CodeId 5
            // become one, and all entries lacking CodeId share key -1.
            items.putAll(toList{ Item(it) }.associateBy{ it.codeId.toLong() })
        }

        return this
    }

    @Synchronized
    fun toJson(): JSONArray {
        val array = JSONArray()
        // Output order follows HashMap iteration, not the order in which the entries were read.
        items.values.forEach { it.run { array.put(toJson() ) } }
        return array
    }
}
