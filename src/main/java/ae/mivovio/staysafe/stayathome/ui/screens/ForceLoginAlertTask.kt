/*
 * Builds an AlertDialog on the procedure's activity with a localized title, the given message and
 * two localized buttons. Only the positive button yields true. The cancel button and a back-key
 * cancellation both resolve false, so the future is resolved, never rejected, on every way the
 * dialog can close.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

import android.app.AlertDialog

/**
 * Shows a dialog asking whether the login should be forced and resolves the future
 * with the user's answer (cancel counts as "no")
 */
internal class ForceLoginAlertTask(private val procedure: LoginActivity.LoginProcedure, private val message: String,
                              private val future: FuturePromise<Boolean>) : Runnable {
    override fun run() {
        val dlg = AlertDialog.Builder(procedure.activity)
                .setTitle((getStr(procedure.activity, R.string.loginNotice)))
                .setMessage(message)
                .setPositiveButton(getStr(procedure.activity, R.string.forceLogin)) { dialog, _ ->
                    dialog.dismiss()
                    future.resolve(true)
                }
                .setNegativeButton(getStr(procedure.activity, android.R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                    future.resolve(false)
                }
                .setOnCancelListener {
                    // The back key cancels rather than clicks, so it needs its own resolve.
                    future.resolve(false)
                }
                .create()
        // This blocks closing the dialog without an answer.
        dlg.setCanceledOnTouchOutside(false)
        dlg.show()
    }

}
