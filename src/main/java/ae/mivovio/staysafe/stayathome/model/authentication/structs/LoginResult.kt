/*
 * Wraps a login HTTP response and parses its MobileUser JSON object into UserDetails on HTTP
 * success.
 */
package ae.mivovio.staysafe.stayathome.model.authentication.structs

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode

class LoginResult(val httpRetcode: HttpRetcode?) {

    /**
     * Stays a fresh default when the response is null or unsuccessful.
     */
    var userDetails: UserDetails = UserDetails()

    init {
        httpRetcode?.apply {
            if (isSuccess) {
                val dataAsJson = httpRetcode.dataAsJson
                val user = dataAsJson.optJSONObject("MobileUser")
                userDetails = UserDetails().fromJson(user)
            }
        }
    }

    /**
     * Success depends on the parsed details being valid, not on the HTTP code alone.
     */
    val isSuccess: Boolean
        get() = userDetails.isValid
}
