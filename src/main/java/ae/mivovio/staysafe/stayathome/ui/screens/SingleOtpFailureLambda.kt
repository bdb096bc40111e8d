package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.AuthRetcode
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.ui.screens.authentication.OtpFragment
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.AlertDialog

/**
 * Authenticates again in the background so that a new OTP gets requested, then tells the
 * user on the main thread whether the code was resent
 */
internal class SingleOtpFailureLambda(private val activity: LoginActivity, private val userName: String,
                                      private val password: String, private val fragment:OtpFragment<ServerDetails.Auth> ) : () -> Unit {

    override fun invoke() {
        JobManager.submit(Runnable {
            // This runs off the main thread. A null model leaves auth null, which ends in total
            // failure.
            val auth = activity.model?.authenticate(userName, password)
            fragment.showResend(null)
            // The dialog and fragment changes below must run on the main thread, hence the hop
            // back.
            JobManager.runMain(Runnable {
                //If the result is a two-stage authorization request, then show
                //an alert popup with the message about the successful code resend.
                if (auth?.errorCode == AuthRetcode.TwoPhaseAuthRequired) {
                    AlertDialog.Builder(activity)
                            .setMessage(getStr(activity,
                                    R.string.otpCodeWasResentToYourPhonePleaseCheckYourMessages))
                            .setPositiveButton(getStr(activity, android.R.string.ok)) { _, _ -> }
                            .show()
                } else {
                    //Otherwise mark the OTP attempt as a total failure
                    fragment.markFailure(OtpFragment.IterationResult(OtpFragment.DoWhat.TOTAL_FAILURE, auth))
                }
            })
        })
    }

}
