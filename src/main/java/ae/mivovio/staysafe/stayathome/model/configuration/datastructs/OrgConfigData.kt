/*
 * Read-only organization settings keyed by ConfigurationId, built once from a JSON array at
 * construction. Values are kept as strings and can be read raw or as boolean flags. toJson writes
 * them back with the same field names.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.toList
import org.json.JSONArray
import org.json.JSONObject

class OrgConfigData(jsonArray: JSONArray? = null) {

    val isValid: Boolean
        get() = items.isNotEmpty()

    /**
     * A null array gives an empty map, so isValid is false. For a duplicate ConfigurationId, toMap
     * keeps the later item.
     */
    private val items: Map<Int, Item> = jsonArray?.toList { Item(it).run { configurationId to this } }?.toMap() ?: emptyMap()

    operator fun get(id: Int) = items[id]?.configurationValue

    @JvmOverloads
    fun flagCheck(id: Int, defaultVal: Boolean = false): Boolean {
        // Comparison ignores case, so "TRUE", "Yes" and "1" give true. Any other present value,
        // such as "0" or "", gives false. defaultVal applies only when the id is absent.
        return items[id]?.configurationValue?.toLowerCase()?.run { this in valuesThatMeanTrue } ?: defaultVal
    }

    @Synchronized
    fun toJson(): JSONArray {
        return JSONArray().apply {
            items.values.forEach { put(it.toJson()) }
        }
    }

    class Item(jsonObject: JSONObject) {
        private val organizationId = jsonObject.optInt("OrganizationId", -1)
        val configurationId = jsonObject.optInt("ConfigurationId", -1)
        /**
         * A missing key gives an empty string, never null.
         */
        val configurationValue = jsonObject.optString("ConfigurationValue", "") ?: ""

        fun toJson(): JSONObject {
            return JsonBuilder(
                    "OrganizationId" to organizationId,
                    "ConfigurationId" to configurationId,
                    "ConfigurationValue" to configurationValue
            ).get()
        }
    }

    companion object {
        private val valuesThatMeanTrue = setOf("1", "true", "yes")
    }
}
