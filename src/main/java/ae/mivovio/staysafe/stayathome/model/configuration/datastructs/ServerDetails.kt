/*
 * Holds a server's connection details and fills them from a login reply. The nested Auth parses an
 * HttpRetcode into a token, login host, server name, password expiry and one-time-password
 * contacts. populateWithAuth then copies these into this object, building an https URI from the
 * login host and turning the expiry day count into an absolute deadline. The same fields
 * round-trip through fromJson and toJson for storage, and isValid reports whether name, token and
 * URI host are all present.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import android.net.Uri
import org.json.JSONObject

class ServerDetails : Jsonable {
    var uri: Uri? = null

    var serverName: String? = null
    var accessToken: String? = null

    /**
     * Expiry as epoch milliseconds, or Long.MAX_VALUE when no day count was given; for example, 3
     * days becomes now plus 259200000 ms.
     */
    private var passwordExpirationDeadline: Long = 0

    companion object {
        private const val SERVER_URI = "ServerUri"
        private const val SERVER_NAME = "ServerName"
        private const val PASSWORD_EXPIRATION_DEADLINE = "passwordExpirationDeadline"
        private const val ACCESS_TOKEN = "AccessToken"
    }

    override fun fromJson(jsonParser: JsonParser): ServerDetails {
        val uriEncoded = jsonParser.str(SERVER_URI, "")
        // An empty stored URI becomes Uri.EMPTY rather than null, and its missing authority then
        // makes isValid false.
        uri = if (uriEncoded.isNullOrEmpty()) Uri.EMPTY else Uri.parse(uriEncoded)
        serverName = jsonParser.str(SERVER_NAME, "")
        passwordExpirationDeadline = jsonParser.lng(PASSWORD_EXPIRATION_DEADLINE, Long.MAX_VALUE)
        accessToken = jsonParser.str(ACCESS_TOKEN, "")
        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder().add(SERVER_URI, uri?.toString(), true)
            .add(SERVER_NAME, serverName, true)
            .add(ACCESS_TOKEN, accessToken, true)
            .add(PASSWORD_EXPIRATION_DEADLINE, passwordExpirationDeadline).get()
    }

    open class AuthenticationResult(var httpRetcode: HttpRetcode) {
        open fun isSuccess() = httpRetcode.isSuccess
    }

    enum class OtpMedia {
        SMS, EMAIL
    }

    data class OtpMediaDesc(val media: OtpMedia, val value: String)

    class Auth : AuthenticationResult {
        var loginUrl: String
        var serverName: String
        var accessToken: String
        var errorCode: AuthRetcode
        var errorMessage: String
        var otpDescriptors : List<OtpMediaDesc>

        var passwordExpirationDays: Long
        var isLoggedIn: Boolean

        /**
         * Every field starts blank, so a failed call still yields a complete object. On HTTP
         * success the fields are read from the reply JSON; otherwise only errorCode and the
         * ExceptionMessage text are set, and passwordExpirationDays stays 0.
         */
        constructor(httpRetcode: HttpRetcode) : super(httpRetcode) {
            loginUrl = ""
            serverName = ""
            accessToken = ""
            errorCode = AuthRetcode.AllOk
            errorMessage = ""
            passwordExpirationDays = 0
            isLoggedIn = false
            otpDescriptors = emptyList()

            if (httpRetcode.isSuccess) {
                with(httpRetcode.dataAsJson) {
                    accessToken = optString("access_token", "")
                    passwordExpirationDays =
                        optLong("PasswordExpirationDays", Long.MAX_VALUE)
                    isLoggedIn = optBoolean("IsLoggedin", false)

                    loginUrl = optString("LoginUrl", "")
                    serverName = optString("ServerName", "")

                    optJSONObject("Error")?.run {
                        val loginErrorType =
                            optInt("LoginErrorType", AuthRetcode.AllOk.value)
                        // If an Error object has no LoginErrorType key, the code falls back to
                        // AllOk and the result can still succeed.
                        errorCode =
                            AuthRetcode.valueOf( loginErrorType )
                        errorMessage = optString("LoginErrorTypeMessage", "")
                        if (errorMessage == "null")
                            errorMessage = ""

                        // Only a non-blank phone or email becomes an OTP choice; a JSON null (the
                        // text "null" here too) is none. SMS comes before EMAIL.
                        arrayOf(
                            OtpMediaDesc(
                                OtpMedia.SMS, optString("UserPhone")
                            ), OtpMediaDesc(OtpMedia.EMAIL,
                                optString("UserEmail"))
                        ).filter {
                            it.value.isNotBlank() && it.value != "null"
                        }.let {
                            otpDescriptors = it
                        }
                    }
                }
            }
            else {
                this.httpRetcode = httpRetcode
                errorCode = AuthRetcode.UnknownReason

                errorMessage =
                    JsonParser(httpRetcode.data).str("ExceptionMessage", "")?: ""
            }
        }

        /**
         * Stricter than the HTTP status alone: the token, login URL and server name must also be
         * non-blank, and errorCode must be AllOk. For example, an HTTP success with an empty
         * access_token still fails.
         */
        override fun isSuccess(): Boolean {
            return if (super.isSuccess().not())
                false
            else {
                arrayOf( accessToken, loginUrl, serverName, ).let {
                    it.all { ws -> ws.isNotBlank() }
                        && errorCode == AuthRetcode.AllOk
                }
            }
        }
    }

    /**
     * Copies the reply into this object even when the login failed, so a failed reply leaves a
     * blank name and token and makes isValid false. Inside apply, serverName and accessToken refer
     * to Auth's values.
     */
    fun populateWithAuth(httpRetcode: HttpRetcode): Auth {
        return Auth(httpRetcode).apply {
            this@ServerDetails.uri =
                try {
                    // loginUrl becomes the authority of an https URI; any builder exception yields
                    // Uri.EMPTY instead.
                    Uri.Builder().authority(loginUrl)
                        .scheme("https").build()
                } catch (ignored: Exception) {
                    Uri.EMPTY
                }
            this@ServerDetails.serverName = serverName
            this@ServerDetails.accessToken = accessToken

            // adjust days that will be output by server to milliseconds deadline; a missing day
            // count (Long.MAX_VALUE) never expires
            passwordExpirationDeadline = if (passwordExpirationDays == Long.MAX_VALUE) Long.MAX_VALUE
                else passwordExpirationDays * 86400000L + System.currentTimeMillis()
        }
    }

    /**
     * True only when serverName, accessToken and the URI authority are all non-null and non-blank.
     */
    val isValid get() = arrayOf(serverName, accessToken, uri?.authority).any {
        it.isNullOrBlank()
    }.not()
}
