/*
 * Runnable for the forgot-password flow: it calls showProgress(false) on the sequence's activity,
 * then passes the failed OTP result to showOtpRequestErrorMessage.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.authentication.ForgotPasswordOtpResult

internal class OtpFailureTask(private val sequence: LoginActivity.ForgotPasswordSequence,
                             private val result: ForgotPasswordOtpResult) : Runnable {
    override fun run() {
        sequence.activity.showProgress(false)
        sequence.showOtpRequestErrorMessage(result)
    }
}
