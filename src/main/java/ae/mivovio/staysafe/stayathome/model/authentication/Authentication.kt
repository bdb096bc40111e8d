/*
 * Routes password, OTP, password-change and forgotten-password requests to
 * AuthenticationTransport, and builds and posts the logout request itself through UriComposer and
 * HttpTransceiver. serverUri must be set before authenticate, authenticateWithExpiredCredentials
 * and requestForgotPasswordOtp, because they pass it through unchanged. A successful doLogin
 * stamps the companion timestamp that secSinceLastLogin reads. migrateIfPossible imports a legacy
 * user and, only on success, records EULA acceptance in Prefs.
 */
package ae.mivovio.staysafe.stayathome.model.authentication

import ae.mivovio.staysafe.stayathome.model.authentication.legacy.LegacyImport
import ae.mivovio.staysafe.stayathome.model.authentication.structs.LoginResult
import ae.mivovio.staysafe.stayathome.model.authentication.transport.AuthenticationTransport
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context

/**
 * Thin wrapper over AuthenticationTransport; it also keeps the time of the last successful login,
 * shared by every instance.
 */
class Authentication(private val context: Context)
{
    // ======================================================================================================================================================

    companion object
    {
        // @Volatile makes a timestamp written by doLogin on one thread visible to
        // secSinceLastLogin on another.
        @Volatile
        private var lastLoginTimeStamp : Long = 0
    }

    fun authenticate(username: String, password: String) =
        AuthenticationTransport.authenticateWithPassword(context, serverUri, username, password)

    fun authenticateWithExpiredCredentials(userName: String, password: String) =
        AuthenticationTransport.authenticateWithExpiredCredentials(context, serverUri, userName, password)

    /**
     * orIfNullOrEmpty substitutes serverUri when url is null or empty.
     */
    fun authenticateWithTwoPhaseOtp(url: String?, userName: String, otp: String) =
        AuthenticationTransport.authenticateWithTwoPhaseOtp(context, url.orIfNullOrEmpty(serverUri), userName, otp)

    /**
     * Unlike the other authentication calls, this uses the caller's domain and ignores serverUri.
     */
    fun authenticateWithOtp(domain: String, userName: String, otp: String) =
        AuthenticationTransport.authenticateWithOtp(context, domain, userName, otp)

    fun doLogin(auth: ServerDetails.Auth): LoginResult
    {
        val result = AuthenticationTransport.doLogin(context, auth)

        // Only success updates the timestamp, so a failed attempt leaves the previous login time
        // in place.
        if (result.isSuccess)
        {
            lastLoginTimeStamp = TimeCalc.currMs()
        }

        return result
    }

    /**
     * ForgotPasswordOtpResult interprets the raw HttpRetcode in its constructor, yielding an
     * outcome and, on success, a domain.
     */
    fun requestForgotPasswordOtp(userName: String) =
        ForgotPasswordOtpResult(AuthenticationTransport.requestOtpFor(serverUri, userName))

    // ======================================================================================================================================================

    fun changePassword(oldPassword: String, newPassword: String): ChangePasswordResult
    {
        return AuthenticationTransport.changePasswordRequest(oldPassword, newPassword)
    }

    fun changeForgottenPassword(accessToken: String, newPassword: String, confirmPassword: String): ChangePasswordResult
    {
        return AuthenticationTransport.resetPassword(accessToken, newPassword, confirmPassword)
    }

    // ======================================================================================================================================================

    var serverUri: String = ""

        set(value)
        {
            // All whitespace, including inner spaces and line breaks, is stripped on assignment;
            // e.g. " host .org " is stored as "host.org".
            field = value.replace("\\s+".toRegex(), "")
        }

    // ======================================================================================================================================================

    fun migrateIfPossible(): Boolean
    {
        val legacyImport = LegacyImport(context)
        // Migration runs only when canMigrate allows it; otherwise the result is false and Prefs
        // is left untouched.
        val canImport = legacyImport.canMigrate()

        val imported = if (canImport)
        {
            legacyImport.migrateUser().isSuccess
        }
        else
        {
            false
        }

        if (imported)
        {
            // Migrating means that the user has already accepted the EULA
            Prefs.write(context, "UserAcceptedEula", true)
        }

        return imported
    }

    // ======================================================================================================================================================

    fun sendLogout(serverDetails: ServerDetails, userId: Long, orgId: Long): HttpRetcode
    {
        val result: HttpRetcode

        // A request is made only for valid server details and a positive user id; otherwise a
        // failing HttpRetcode wrapping a CaughtException is returned without any network call.
        if (serverDetails.isValid && userId > 0)
        {
            val uri = UriComposer(serverDetails)
                .appendPath("User/LogOut/json/#org/#org")
                .appendQueryParameter("device", "mobile")
                .build().toString()

            val json = JsonBuilder(
                "OrganizationId" to orgId,
                "UserId" to userId,
                "AppType" to 1).toString()

            // The post result is returned as is, whether it succeeded or failed.
            result = HttpTransceiver().post(uri, json)
        }
        else
        {
            result = HttpRetcode(CaughtException("No user details. Not logged in, perhaps?"))
        }

        return result
    }

    // ======================================================================================================================================================

    fun secSinceLastLogin(): Long
    {
        // lastLoginTimeStamp is 0 until the first successful doLogin in this process.
        return TimeCalc.secSince(lastLoginTimeStamp)
    }
}
