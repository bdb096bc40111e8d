/*
 * Shows a login-error alert with the given message and settles the promise: resolved with true by
 * the reset-password button, rejected with false otherwise.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import android.app.AlertDialog

internal class PasswordExpiredAlertTask(
    private val activity: LoginActivity, private val message: String, private val promise: FuturePromise<Boolean>
) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity)
        // The cancel listener covers dismissal without a button, such as back press, so the
        // promise is still settled.
        builder.setMessage(message).setTitle(R.string.loginError).setPositiveButton(R.string.resetPassword) { _, _ ->
            promise.resolve(true)
        }.setNegativeButton(android.R.string.cancel) { _, _ ->
            promise.reject(false)
        }.setOnCancelListener { promise.reject(false) }.show()
    }
}
