/*
 * Holds one asset type entry as a mutable record and converts it to and from JSON. fromJson
 * overwrites every field from the parser's JSON object and returns the same instance, while toJson
 * writes every field back under the same key names.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class AssetLookupTypeData : Jsonable {

    var assetTypeName: String = ""
    var templateName: String = ""
    var organizationId: Int = -1
    var iconId: Int = -1
    var assetsCount: Int = -1
    var iconUrl: String = ""
    var assetCategory: Int = 2
    var templateId: String = ""
    var assetTypeID: Int = 1
    var isDefault: Boolean = true

    /**
     * Mutates this instance in place and returns it. Keys absent from the object fall back to the
     * defaults passed below, not to the field initializers.
     */
    override fun fromJson(jsonParser: JsonParser): Jsonable =
        jsonParser.jsonObject.run {
            assetTypeName = optString("AssetTypeName") ?: assetTypeName
            templateName = optString("TemplateName") ?: templateName
            organizationId = optInt("OrganizationId", -1)
            iconId = optInt("IconId", -1)
            // No default is passed, so a missing AssetCount becomes 0 rather than the initial -1.
            assetsCount = optInt("AssetCount")
            iconUrl = optString("IconUrl", "")
            // A missing AssetCategory becomes -1, not the initial 2; AssetTypeID below likewise
            // becomes -1 instead of 1.
            assetCategory = optInt("AssetCategory", -1)
            templateId = optString("TemplateId", "")
            assetTypeID = optInt("AssetTypeID", -1)
            isDefault = optBoolean("isDefault", true)
            this@AssetLookupTypeData
        }

    override fun toJson(): JSONObject =
        JsonBuilder()
            .add("AssetTypeName", assetTypeName)
            .add("TemplateName", templateName)
            .add("OrganizationId", organizationId)
            .add("IconId", iconId)
            .add("AssetCount", assetsCount)
            .add("IconUrl", iconUrl)
            .add("AssetCategory", assetCategory)
            .add("TemplateId", templateId)
            .add("AssetTypeID", assetTypeID)
            .add("isDefault", isDefault)
            .get()
}
