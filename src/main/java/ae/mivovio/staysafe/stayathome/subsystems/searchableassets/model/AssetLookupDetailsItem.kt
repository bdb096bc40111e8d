/*
 * Holds the details of one looked-up asset and converts them to and from JSON. fromJson reads each
 * key with a default. It builds the nested email and action arrays entry by entry and maps the
 * numeric category through AssetCategory.valueOf. toJson writes the same keys back, with the
 * category as its int. It writes coordinates only when they are present, so a missing coordinate
 * stays missing after a round trip.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class AssetLookupDetailsItem : Jsonable {

    var displayName: String = ""
    var firstName: String = ""
    var lastName: String = ""

    var hasLocation: Boolean = false
    var templateId: Int = -1
    /**
     * This is null when the JSON has no usable latitude, and toJson then leaves the key out.
     */
    var latitude: Double? = null
    var dispatchable: Boolean = false
    var typeId: Int = -1
    var emails: Array<EmailDescriptor> = arrayOf()
    var entrance: String = ""
    var groupName: String = ""
    var longitude: Double? = null
    var vodUrl: String = ""
    var assetPhones: Array<String> = arrayOf()
    var assetId: Int = -1
    var liveUrl: String = ""
    var s3Url: String = ""
    var assetActions: Array<AssetAction> = arrayOf()
    var assetAlias: String = ""
    var pictureUrl: String = ""
    var street: String = ""
    var assetCategory: AssetCategory = AssetCategory.None
    var comment: String = ""


    override fun fromJson(jsonParser: JsonParser): AssetLookupDetailsItem {
        displayName = jsonParser.str("DisplayName", "") ?: ""
        firstName = jsonParser.str("FirstName", "") ?: ""
        lastName = jsonParser.str("LastName", "") ?: ""

        hasLocation = jsonParser.bool("HasLocation", false)
        templateId = jsonParser.parseInt("TemplateId", -1)
        // NaN is the default for a missing key, and takeIf turns it into null, so the field never
        // holds NaN.
        latitude = jsonParser.dbl("Latitude", Double.NaN)?.takeIf { !it.isNaN() }

        dispatchable = jsonParser.bool("IsDispatchable", false)
        typeId = jsonParser.parseInt("AssetTypeId", -1)
        // Entries that fail to parse fall back to a fresh default instance
        val emailsParser: JsonArrayParser = jsonParser.jsonArrayParser("AssetEmails")
        // The array is sized from the JSON array length, so each result index matches its source
        // entry even when some entries fail.
        emails = Array(emailsParser.jsonArray.length()) { index ->
            val parsed = try {
                // newInstance creates the object through its no-argument constructor. cast throws
                // if fromJson returned a different type, and the catch below absorbs that.
                EmailDescriptor::class.java.cast(
                        EmailDescriptor::class.java.newInstance().fromJson(emailsParser.getJsonParser(index)))
            } catch (e: Exception) {
                null
            }
            parsed ?: EmailDescriptor::class.java.newInstance()
        }
        entrance = jsonParser.str("Entrance", "") ?: ""
        groupName = jsonParser.str("AssetGroupName", "") ?: ""
        // The key is spelled Longtitude here and in toJson, so both places must keep the same
        // spelling.
        longitude = jsonParser.dbl("Longtitude", Double.NaN)?.takeIf { !it.isNaN() }
        vodUrl = jsonParser.str("VodUrl", "") ?: ""
        // Phone numbers are read as plain strings from the AssetPhones array.
        assetPhones = jsonParser.array("AssetPhones", String::class.java).toTypedArray()
        assetId = jsonParser.parseInt("AssetId", -1)
        liveUrl = jsonParser.str("LiveUrl", "") ?: ""
        s3Url = jsonParser.str("S3Url", "") ?: ""

        val actionsParser: JsonArrayParser = jsonParser.jsonArrayParser("AssetActions")
        // Actions use the same per-entry pattern as emails. A failed entry becomes an AssetAction
        // with every field left at -1 or an empty string.
        assetActions = Array(actionsParser.jsonArray.length()) { index ->
            val parsed = try {
                AssetAction::class.java.cast(
                        AssetAction::class.java.newInstance().fromJson(actionsParser.getJsonParser(index)))
            } catch (e: Exception) {
                null
            }
            parsed ?: AssetAction::class.java.newInstance()
        }

        assetAlias = jsonParser.str("AssetAlias", "") ?: ""
        pictureUrl = jsonParser.str("PictureUrl", "") ?: ""
        street = jsonParser.str("Street", "") ?: ""

        // A missing key gives -1, which maps to None. For example, 2 maps to Objects, while 0 or 7
        // maps to None.
        assetCategory = AssetCategory.valueOf(jsonParser.parseInt("AssetCategory", -1))
        comment = jsonParser.str("Comment", "") ?: ""

        return this
    }

    override fun toJson(): JSONObject {
        val jsonBuilder = JsonBuilder()
                .add("DisplayName", displayName)
                .add("FirstName", firstName)
                .add("LastName", lastName)
                .add("HasLocation", hasLocation)
                .add("TemplateId", templateId)
                .add("IsDispatchable", dispatchable)
                .add("AssetTypeId", typeId)
                .add("AssetEmails", emails)
                .add("Entrance", entrance)
                .add("AssetGroupName", groupName)
                .add("VodUrl", vodUrl)
                .add("AssetPhones", assetPhones)
                .add("AssetId", assetId)
                .add("LiveUrl", liveUrl)
                .add("S3Url", s3Url)
                .add("AssetActions", assetActions)
                .add("AssetAlias", assetAlias)
                .add("PictureUrl", pictureUrl)
                .add("Street", street)
                .add("AssetCategory", assetCategory.intVal)
                .add("Comment", comment)

        // Coordinates are added only when non-null, so an unknown position is written as an absent
        // key rather than a null value.
        latitude?.let {
            jsonBuilder.add("Latitude", it)
        }
        longitude?.let {
            jsonBuilder.add("Longtitude", it)
        }

        return jsonBuilder.get()
    }

    /**
     * Each category carries the int code that toJson writes and valueOf reads back.
     */
    enum class AssetCategory(val intVal: Int) {

        None(0),
        Contacts(1),
        Objects(2),
        GeoTags(3);

        companion object {
            /**
             * This takes an Int, unlike the enum's built-in valueOf(String). Codes 1 to 3 map to
             * their category, and any other value, including 0 and negatives, gives None.
             */
            fun valueOf(intVal: Int): AssetCategory {
                return when (intVal) {
                    Contacts.intVal -> Contacts
                    Objects.intVal -> Objects
                    GeoTags.intVal -> GeoTags
                    else -> None
                }
            }
        }
    }
}
