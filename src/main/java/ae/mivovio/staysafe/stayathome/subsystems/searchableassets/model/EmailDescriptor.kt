/*
 * Describes one email address linked to an asset and converts it to and from JSON. fromJson fills
 * the fields through the JsonParser helpers and returns the same instance; toJson writes all five
 * fields back under the same key names.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class EmailDescriptor : Jsonable {

    var emailNotification: Boolean = false
    var isPrimary: Boolean = false
    var assetId: Int = -1
    var email: String = ""
    var emailId: Int = -1

    /**
     * Reads through the parser's helper methods rather than the raw JSON object, and returns this
     * instance after mutating it.
     */
    override fun fromJson(jsonParser: JsonParser): Jsonable =
            jsonParser.run {
                assetId = parseInt("AssetId", 723)
                isPrimary = bool("IsPrimary", true)
                email = safeStr("EMail")
                emailId = parseInt("EmailId", 0)
                emailNotification = bool("EmailNotification", true)
                this@EmailDescriptor
            }

    /**
     * Key spellings such as EMail must match the ones fromJson reads for values to carry across.
     */
    override fun toJson(): JSONObject = JsonBuilder()
            .add("AssetId", assetId)
            .add("IsPrimary", isPrimary)
            .add("EMail", email)
            .add("EmailId", emailId)
            .add("EmailNotification", emailNotification)
            .get()
}
