/*
 * Sends authentication, login, one-time-code and password-change requests over HttpTransceiver and
 * turns the replies into result objects. Each authenticateWith variant builds its own form-encoded
 * grant body and a Basic credential made from two values joined by a semicolon. All of them go
 * through authenticate, which posts to the AccessToken endpoint, parses the reply into
 * ServerDetails and saves it in ConfigurationStore when it is valid. doLogin then takes the
 * returned Auth and uses its access token as a Bearer header and its loginUrl as the host. On
 * success it saves the parsed UserDetails. Both password-change calls share
 * parseChangePasswordResult, so their outcomes map the same way.
 */
package ae.mivovio.staysafe.stayathome.model.authentication.transport

import ae.mivovio.staysafe.stayathome.model.authentication.ChangePasswordResult
import ae.mivovio.staysafe.stayathome.model.authentication.structs.LoginResult
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.device.DeviceUniqueId
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.strings.orIfEmpty

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Validating credentials for user authentication purposes, <br></br>
 * and receiving user details data if credentials are validated
 */
object AuthenticationTransport {
    private const val LOG_TAG = "AuthTransport"

    /**
     * Passed as both timeout arguments of the connection params in doLogin.
     */
    private const val CONNECT_TIMEOUT_SEC = 20

    /**
     * Passed as both timeout arguments of the connection params when requesting a one-time code.
     */
    private const val OTP_CONNECT_TIMEOUT_SEC = 30

    /**
     * Username/password versions of user authentication
     */
    fun authenticateWithPassword(
        context: Context, uriStr: String, username: String, password: String
    ): ServerDetails.Auth {
        // The credentials go only in the Basic header; the body carries just the grant and app
        // type. For example, username "ann" and password "x1" are encoded as base64 of "ann;x1".
        return authenticate(
            context,
            uriStr,
            "grant_type=password2&app_type=mobileApp",
            base64("$username;$password")
        )
    }

    fun authenticateWithExpiredCredentials(
        context: Context, uriStr: String, userName: String, password: String
    ): ServerDetails.Auth {
        // Same shape as the password grant, but the grant_type is password_exp.
        return authenticate(
            context,
            uriStr,
            "grant_type=password_exp&app_type=mobileApp",
            base64("$userName;$password")
        )
    }

    /**
     * Security-token authentication of user authentication
     */
    fun authenticateWithSecurityToken(
        context: Context, uriStr: String, accessToken: String, orgId: Long
    ): ServerDetails.Auth {
        // Unlike the password grants, the org id and the access token appear in both places: the
        // token is URI-encoded in the body and sent raw inside the Basic credential as
        // "orgId;token".
        return authenticate(
            context,
            uriStr,
            ("grant_type=" + "sec_token"
                    + "&org_id=" + orgId + "&token=" + Uri.encode(accessToken)
                    + "&app_type=mobileApp"),
            base64("$orgId;$accessToken")
        )
    }

    fun authenticateWithOtp(
        context: Context, uriStr: String, username: String, otp: String
    ): ServerDetails.Auth {
        // Username and code are URI-encoded in the body and also joined with a semicolon for the
        // Basic header.
        return authenticate(
            context,
            uriStr,
            ("grant_type=reset_key"
                    + "&username=" + Uri.encode(username) + "&reset_key=" + Uri.encode(otp)
                    + "&app_type=mobileApp"),
            base64("$username;$otp")
        )
    }

    fun authenticateWithTwoPhaseOtp(
        context: Context, uriStr: String, username: String, otp: String
    ): ServerDetails.Auth {
        // Differs from authenticateWithOtp only in grant_type; the code is still sent under the
        // reset_key field.
        return authenticate(
            context,
            uriStr,
            ("grant_type=two_factor"
                    + "&username=" + Uri.encode(username) + "&reset_key=" + Uri.encode(otp)
                    + "&app_type=mobileApp"),
            base64("$username;$otp")
        )
    }

    /**
     * Shared by every authenticateWith variant. The header value is "Basic " followed by the
     * token, and the body is sent as a form, matching the urlencoded Content-Type.
     */
    private fun authenticate(
        context: Context, uri: String, body: String, requestToken: String?
    ): ServerDetails.Auth {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Basic $requestToken"
        headers["Content-Type"] = "application/x-www-form-urlencoded"
        // buildUpon keeps any path already present in the base URI, so the segments
        // api/<languageCulture>/OAuth/AccessToken are added after it.
        val fullUri = resolveBaseUri(uri).buildUpon()
            .appendPath("api").appendPath(Localisation.languageCulture)
            .appendPath("OAuth").appendPath("AccessToken")
            .build()
        val post = HttpTransceiver().post(fullUri.toString(), body, headers, null)
        val serverDetails = ServerDetails()
        // The Auth is returned whether or not the reply was valid, so callers must check it
        // themselves.
        val authentication = serverDetails.populateWithAuth(post)

        // Saving authenticated details
        if (serverDetails.isValid) {
            // Saving only valid details means this call does not write to the store after a failed
            // attempt.
            ConfigurationStore.setServerDetails(context, serverDetails, true)
        }
        return authentication
    }

    private fun resolveBaseUri(uri: String): Uri {
        // An empty argument falls back to a default oauth host built from StrUtils.wm.
        var finuri = uri.orIfEmpty("https://oauth." + StrUtils.wm + ".com")
        // Adding scheme when it is missing
        if (!Regex("\\w+://.+").matches(finuri)) {
            finuri = "https://$finuri"
        }
        return Uri.parse(finuri)
    }

    /**
     * User login, using the given authentication
     */
    fun doLogin(context: Context, auth: ServerDetails.Auth): LoginResult {

        Log.v(LOG_TAG, "User logs in to region ${auth.serverName}")

        val post = HttpTransceiver()

        val data = JSONObject()
        // If a put throws, the warning is logged and login goes on with whichever fields were
        // added before the failure.
        try {
            data.put(
                "DeviceId",
                DeviceUniqueId.getOrCreateStoredDeviceId(context)
            ).put("AppType", 1)
                .put("InstalledVersion", BuildDetails.name())
        } catch (ex: JSONException) {
            Log.w(LOG_TAG, "login fails on JSON exception..." + ex.toString())
        }

        val headerAttrib = getHttpAttributes(auth.accessToken)

        // loginUrl is used as the authority (host), not as a full URL, and the scheme is always
        // https. The path ends in User/Login/json/-1/-1.
        val loginUri = Uri.Builder().scheme("https")
            .authority(auth.loginUrl).appendPath("api").appendPath(Localisation.languageCulture)
            .appendPath("User").appendPath("Login").appendPath("json")
            .appendPath("-1").appendPath("-1").build()


        // LoginResult parses the reply at construction time, so isSuccess is already known on the
        // next line.
        val result = LoginResult(
            post.post(
                loginUri.toString(),
                data.toString(),
                headerAttrib,
                HttpTransceiver.ConnectionParams().setTimeoutsSec(CONNECT_TIMEOUT_SEC, CONNECT_TIMEOUT_SEC)
            )
        )

        if (result.isSuccess) {
            // Only valid details reach the store; a failed login leaves the stored user unchanged
            // by this call.
            ConfigurationStore.getInstance().setUserDetails(context, result.userDetails, true)
        } else {
            Log.w(LOG_TAG, "Login cycle - failed on HTTP")
        }

        return result

    }

    /**
     * Common Http Attributes for fetching data with header based authentication
     */
    private fun getHttpAttributes(accessToken: String?): Map<String, String> {
        // Shared by doLogin and resetPassword for JSON bodies with Bearer authentication.
        return mapOf(
            "Content-Type" to "application/json",
            "Authorization" to "Bearer $accessToken"
        )
    }

    /**
     * Sending password reset request with the given accessToken <br></br>
     *  and data sent in JsonBuilder <br></br>
     *  For new password and confirm password fields
     */
    fun resetPassword(
        accessToken: String,
        newPassword: String,
        confirmPassword: String
    ): ChangePasswordResult {
        // The endpoint is relative to whatever base UriComposer supplies, and the path carries -1
        // for both trailing segments.
        val url = UriComposer().appendPath("User/ResetPassword/json/-1/-1").toString()
        val jsonBuilder = JsonBuilder()
            .add("Password", newPassword)
            .add("ConfirmPassword", confirmPassword)
            .add("CameFromMobile", true)

        val httpTransceiver = HttpTransceiver()
        val response = httpTransceiver.post(url, jsonBuilder.toString(), getHttpAttributes(accessToken), null)
        return parseChangePasswordResult(response)
    }

    fun base64(from: String): String {
        // NO_WRAP keeps the output on one line so it fits in an HTTP header. Empty input encodes
        // to an empty string.
        return Base64.encode(
            if (from.isNotEmpty()) from.toByteArray(Charsets.UTF_8) else ByteArray(0), Base64.NO_WRAP
        ).toString(Charsets.UTF_8)
    }

    fun requestOtpFor(urlStr: String, userName: String): HttpRetcode {
        // Uses the same base-URI fallback and scheme handling as authenticate, but sends no
        // Authorization header.
        val uri = resolveBaseUri(urlStr).buildUpon()
            .appendPath("api").appendPath(Localisation.languageCulture).appendPath("Account")
            .appendPath("GenerateResetKey").appendPath("json")
            .appendPath("-1").appendPath("-1").build()
        val body = JsonBuilder().add("UserName", userName).toString()
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        val transceiver = HttpTransceiver()
        val retcode = transceiver.post(
            uri.toString(), body, headers,
            HttpTransceiver.ConnectionParams().setTimeoutsSec(OTP_CONNECT_TIMEOUT_SEC, OTP_CONNECT_TIMEOUT_SEC)
        )
        // The raw HttpRetcode goes back to the caller, which must decide for itself whether the
        // code was issued.
        return retcode
    }

    fun changePasswordRequest(oldPassword: String, newPassword: String): ChangePasswordResult {
        val configurationStore = ConfigurationStore.getInstance()
        // UserId and orgId come from the stored configuration, so a login must already have saved
        // them.
        val body = JsonBuilder()
            .add("UserId", configurationStore.userId)
            .add("NewPassword", newPassword)
            .add("OldPassword", oldPassword)
            .add("CameFromMobile", true)

        val serverOrgId = configurationStore.orgId.toString()
        // The org id fills both trailing path segments; orgId 42 gives
        // User/ChangePassword/json/42/42.
        val uri = UriComposer().builderWithSegments(
            "User",
            "ChangePassword",
            "json",
            serverOrgId,
            serverOrgId
        ).build()

        // Passes null for both headers and connection params.
        return parseChangePasswordResult(
            HttpTransceiver().post(
                uri.toString(),
                body.toString(),
                null,
                null
            )
        )
    }

    private fun parseChangePasswordResult(retcode: HttpRetcode): ChangePasswordResult {
        // A non-success HTTP reply skips parsing and falls through to FAILED with a null message.
        if (retcode.isSuccess) {
            val data = retcode.dataAsJson
            // The flag is read from either key spelling: ChangedSuccessfully is tried first, then
            // ChangedSuccessfuly, and false is the default when both are absent.
            return if (data.optBoolean(
                    "ChangedSuccessfully",
                    data.optBoolean("ChangedSuccessfuly", false)
                )
            ) {
                ChangePasswordResult(ChangePasswordResult.Code.SUCCESS,  null)
            } else {
                val errData = data.optJSONObject("ResetPasswordError")
                // When the error object is absent, the message is "" and the code is -1, and that
                // code is still passed to fromCode.
                val message = if (errData != null) errData.optString("ErrorMessage", "") else ""
                val resetPassErrorCode = if (errData != null) errData.optInt("ResetPassErrorCode", -1) else -1
                ChangePasswordResult(
                        ChangePasswordResult.Code.fromCode(resetPassErrorCode),
                        message
                )
            }
        }
        return ChangePasswordResult(ChangePasswordResult.Code.FAILED, null)
    }
}
