/*
 * Shows a one-time-password popup for two-phase login and settles the promise with the resulting
 * auth. Each entered code goes to the server through the model in the fragment's iteration
 * callback, and the returned result tells the fragment what to do next. Success resolves the
 * promise through onDone; failure reports any error to the activity and rejects with null.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.AuthRetcode
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.ui.screens.authentication.OtpFragment
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import android.text.InputType

@Suppress("CascadeIf")
internal class ShowOtpFragmentTask(
    private val activity: LoginActivity,
    private val auth: ServerDetails.Auth,
    private val promise: FuturePromise<ServerDetails.Auth?>,
    private val userName: String,
    private val password: String,
) : Runnable {
    override fun run() {
        val fragment = OtpFragment<ServerDetails.Auth>()
        fragment.windowTitle = getStr(activity, R.string.twoPhaseRequiredMessage)
        fragment.windowMessage = activity.sortOutTwoPhaseAuthText(auth)
        fragment.editTextHint = getStr(activity, R.string.promptOtp)
        fragment.inputType = InputType.TYPE_CLASS_NUMBER
        // OK stays disabled below six characters: "12345" keeps it off, "123456" enables it.
        fragment.enableOkPredicate = { it.length >= 6 }
        fragment.onDone = { promise.resolve(it) }
        // A null error skips the activity's handling, but the promise is still rejected.
        fragment.onFailure = {
            if(it != null) {
                activity.handleAuthError(it)
            }
            promise.reject(null)
        }

        // With no model, trialAuth is null, so the when falls to TOTAL_FAILURE.
        fragment.iteration = { otp ->
            val trialAuth: ServerDetails.Auth? = activity.model?.authenticateWithTwoPhaseOtp(
                auth.loginUrl,
                userName,
                otp
            )

            when (trialAuth?.errorCode) {
                // The username and password go to the activity, which chooses the fragment's next
                // step.
                AuthRetcode.ResetKeyInvalid -> activity.handleSingleOtpFailure(fragment, userName, password, trialAuth)
                AuthRetcode.AllOk -> OtpFragment.IterationResult(OtpFragment.DoWhat.DONE, trialAuth)
                else -> OtpFragment.IterationResult(OtpFragment.DoWhat.TOTAL_FAILURE, trialAuth)
            }
        }

        // With addToBackStack, pressing back pops this popup.
        activity.supportFragmentManager.beginTransaction().add(R.id.popupFragmentContainer, fragment, "OtpFragment")
            .addToBackStack("OtpFragment").commit()
    }
}
