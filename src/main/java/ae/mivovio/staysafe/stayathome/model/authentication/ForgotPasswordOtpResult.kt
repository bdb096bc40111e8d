/*
 * Turns the HTTP result of a forgot-password OTP request into an Outcome and, when the server
 * reports success, a login domain. The constructor decides the outcome once. A successful retcode
 * is passed to parseResponse, which reads the JSON body, while a failure is split by HTTP status
 * into UNAUTHORISED or FAILED. isSuccess is derived from that outcome.
 */
package ae.mivovio.staysafe.stayathome.model.authentication

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode

import org.json.JSONObject

import java.net.HttpURLConnection

class ForgotPasswordOtpResult(val retcode: HttpRetcode)
{
    // ==========================================================================================================================================================

    var domain: String = ""
        /**
         * This stays empty unless parseResponse sees a true Result; it can only be set from inside
         * this class.
         */
        private set

    val outcome: Outcome

    // ==========================================================================================================================================================

    val isSuccess: Boolean
        get() = outcome == Outcome.SENT_SUCCESSFULLY

    // ==========================================================================================================================================================

    init
    {
        val dataAsJson = retcode.dataAsJson

        // domain's initializer is declared above this block, so it runs first, and the value
        // parseResponse assigns here is not overwritten.
        outcome = if (retcode.isSuccess)
        {
            parseResponse(dataAsJson)
        }
        else
        {
            // HTTP 400, 401 and 403 map to UNAUTHORISED; any other failing status, e.g. 500, gives
            // FAILED.
            if (retcode.httpStatus in UNAUTHORISED_HTTP_CODES)
            {
                Outcome.UNAUTHORISED
            }
            else
            {
                Outcome.FAILED
            }
        }
    }

    // ==========================================================================================================================================================

    enum class Outcome
    {
        SENT_SUCCESSFULLY,
        USER_NOT_FOUND,
        INVALID_EMAIL_OR_PHONE_NUMBER,
        PASSWORD_EXPIRED,
        UNAUTHORISED,
        FAILED,
    }

    // ==========================================================================================================================================================

    private fun parseResponse(json: JSONObject): Outcome
    {
        // Error defaults to -1 when absent, which falls through to FAILED below.
        val error = json.optInt("Error", -1)
        // optBoolean yields false when Result is missing, so a body without it is handled as an
        // error.
        if (json.optBoolean("Result"))
        {
            domain = json.optString("LoginUrl", "")
            return Outcome.SENT_SUCCESSFULLY
        }
        else
        {
            // e.g. Result false with Error 2 gives INVALID_EMAIL_OR_PHONE_NUMBER, and any code
            // outside 1 to 3 gives FAILED.
            return when (error)
            {
                1 ->
                {
                    Outcome.USER_NOT_FOUND
                }
                2 ->
                {
                    Outcome.INVALID_EMAIL_OR_PHONE_NUMBER
                }
                3 ->
                {
                    Outcome.PASSWORD_EXPIRED
                }
                else ->
                {
                    Outcome.FAILED
                }
            }
        }
    }

    // ==========================================================================================================================================================

    companion object
    {
        private val UNAUTHORISED_HTTP_CODES = setOf(
            HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_FORBIDDEN,
            HttpURLConnection.HTTP_UNAUTHORIZED)
    }
}
