/*
 * Holds the name, email and phone number of an SOS contact, and converts them to and from JSON
 * under the same four capitalised keys. fromJson fills this existing instance in place and returns
 * it. isValid checks that the record can identify and reach someone.
 */
package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem.data_structs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import org.json.JSONObject

class SosAsset : Jsonable {
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var phoneNumber1: String = ""


    /**
     * Each field's current value goes to the parser as a fallback, and a null result becomes an
     * empty string, so the fields never hold null.
     */
    override fun fromJson(jsonParser: JsonParser): SosAsset {

        firstName = jsonParser.str("FirstName", firstName) ?: ""
        lastName = jsonParser.str("LastName", lastName) ?: ""
        email = jsonParser.str("Email", email) ?: ""
        phoneNumber1 = jsonParser.str("PhoneNumber1", phoneNumber1) ?: ""

        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder()
                .add("FirstName", firstName)
                .add("LastName", lastName)
                .add("Email", email)
                .add("PhoneNumber1", phoneNumber1)
                .get()
    }

    /**
     * Requires StrUtils.anyValid to accept at least one of the two names and at least one of email
     * or phone number.
     */
    fun isValid(): Boolean {
        return StrUtils.anyValid(firstName, lastName) && StrUtils.anyValid(email, phoneNumber1)
    }
}
