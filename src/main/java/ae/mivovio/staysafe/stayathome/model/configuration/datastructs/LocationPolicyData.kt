/*
 * Holds one location policy per setting type, each giving an accuracy level and a rate in seconds.
 * Policies are merged in from JSON in either the server's nested shape or a flat shape. A policy
 * of the same type replaces an earlier one. toJson writes the flat shape, so its output can be
 * read back with fromServer = false. Lookups for types with no entry fall back to a shared silent
 * policy.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.toList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.EnumMap

class LocationPolicyData {

    /**
     * EnumMap holds at most one Item per SettingType and iterates in enum declaration order, so
     * toJson and toString list entries in that order.
     */
    private val policyMap: EnumMap<SettingType, Item> = EnumMap(SettingType::class.java)

    /**
     * True once any entry has been merged, including entries whose type resolved to INVALID.
     */
    val isValid: Boolean
    get() {
        return !policyMap.isEmpty()
    }

    override fun toString(): String {
        return policyMap.map { "{ ${it.key.name}:${it.value}" }.joinToString(", ").let { "PolicyMap(${policyMap.size}): $it" }
    }

    /**
     * A missing IN_ESCORT resolves through IN_SOS, and a missing IN_SOS lands in the else branch,
     * so the recursion goes at most one level deep. Every other missing type, SILENT included,
     * yields silentPolicy.
     */
    fun getLocationPolicy(type: SettingType): Item {
        return policyMap[type] ?: when (type) {
            SettingType.SILENT -> silentPolicy
            //an escort without its own policy falls back to the SOS policy
            SettingType.IN_ESCORT -> getLocationPolicy(SettingType.IN_SOS)
            else -> silentPolicy
        }
    }

    fun fromJson(jsonObject: JSONObject): LocationPolicyData {
        // If the "LocationSettingEntities" key is absent, the null array adds nothing and the map
        // is left as it was.
        return fromJson(jsonObject.optJSONArray("LocationSettingEntities"), true)
    }

    /**
     * Merges into the existing map without clearing it and returns this for chaining. For example,
     * two entries with type id 3 leave only the later one, and all unknown ids collapse onto the
     * single INVALID key.
     */
    fun fromJson(jsonArray: JSONArray?, fromServer: Boolean): LocationPolicyData {
        jsonArray?.toList { Item(it, fromServer) }?.forEach {
            policyMap[it.settingType] = it
        }
        return this
    }

    /**
     * Writes the flat shape with numeric ids, the form read by fromJson(array, false).
     */
    fun toJson(): JSONArray {
        val jsonArray = JSONArray()
        for (loc in policyMap.values) {
            jsonArray.put(loc.toJson())
        }
        return jsonArray
    }

    enum class SettingType(val settingId: Int) {
        SILENT(0),
        ROUTINE_RESPONDER(1),
        ROUTINE_REPORTER(2),
        IN_SOS(3),
        EN_ROUTE(4),
        ON_SCENE(5),
        BEACONS_RATE(6),
        IN_ESCORT(7),
        INVALID(100);

        companion object {
            /**
             * Scans linearly; any id with no match, such as the -1 default, gives INVALID.
             */
            fun valueOf(id: Int): SettingType {
                return values().firstOrNull { it.settingId == id } ?: INVALID
            }
        }
    }

    /**
     * Location provider accuracy levels.
     */
    enum class AccuracyType(val accuracyId: Int) {
        NONE(1),
        LOW(2),
        BALANCED(3),
        HIGH(4);

        companion object {
            fun valueOf(id: Int): AccuracyType {
                // Any unmatched id, including the -1 default, falls back to NONE.
                return values().firstOrNull { it.accuracyId == id } ?: NONE
            }
        }
    }

    class Item {
        val settingType: SettingType
        val accuracyType: AccuracyType
        val rateSec: Double

        constructor(settingType: SettingType, accuracyType: AccuracyType, rateSec: Double) {
            this.settingType = settingType
            this.accuracyType = accuracyType
            this.rateSec = rateSec
        }

        /**
         * The server shape nests the ids, as in
         * {"SettingType":{"TypeId":3},"Accuracy":{"AccuracyLevelId":4},"Rate":5}. The flat shape
         * is {"SettingType":3,"Accuracy":4,"Rate":5}. Both pass -1 and INVALID_RATE as defaults
         * for missing values.
         */
        constructor(jsonObject: JSONObject, serverSyntax: Boolean) {
            if (serverSyntax) {
                val parser = JsonParser(jsonObject)
                settingType = SettingType.valueOf(parser.jsonParser("SettingType").parseInt("TypeId", -1))
                accuracyType = AccuracyType.valueOf(parser.jsonParser("Accuracy").parseInt("AccuracyLevelId", -1))
                rateSec = parser.dbl("Rate", INVALID_RATE)
            } else {
                val parser = JsonParser(jsonObject)
                settingType = SettingType.valueOf(parser.parseInt("SettingType", -1))
                accuracyType = AccuracyType.valueOf(parser.parseInt("Accuracy", -1))
                rateSec = parser.dbl("Rate", INVALID_RATE)
            }
        }

        override fun toString(): String {
            return "SettingType=${settingType.name}, rate=$rateSec, Accuracy=${accuracyType.name}"
        }

        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("SettingType", settingType.settingId)
                jsonObject.put("Accuracy", accuracyType.accuracyId)
                // An INVALID_RATE of -1.0 is written as is, so the sentinel round-trips through
                // the flat shape.
                jsonObject.put("Rate", rateSec)
            } catch (e: JSONException) {
            }
            return jsonObject
        }

        companion object {
            /**
             * Sentinel meaning no usable rate.
             */
            const val INVALID_RATE: Double = -1.0
        }
    }

    companion object {

        /**
         * One shared instance, built on first use and returned for every unresolved lookup.
         */
        val silentPolicy: Item by lazy {
            Item(SettingType.SILENT, AccuracyType.NONE, Item.INVALID_RATE)
        }

    }
}
