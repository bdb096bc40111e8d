/*
 * Opens ChangePasswordFragment in popupFragmentContainer for a password that has expired. The
 * fragment gets the access token as its recovery token and a flag that marks an expired reset. It
 * also gets a lifecycle observer tied to the activity's overlayHandler, and it is added under its
 * own name.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R

import android.os.Bundle

import java.lang.ref.WeakReference

internal class ResetExpiredPasswordTask(private val password: LoginActivity.ResetExpiredPassword,
                               private val accessToken: String) : Runnable {

    override fun run() {
        val fragment = ChangePasswordFragment()
        val args = Bundle()
        args.putString("PasswordRecoveryToken", accessToken)
        args.putBoolean("PasswordResetExpired", true)
        fragment.arguments = args
        fragment.lifecycle.addObserver(LoginActivity.FragmentLifeCycleObserver(fragment,
                password.activity.overlayHandler))
        // The WeakReference lets the activity's callback be collected without the fragment keeping
        // it alive.
        fragment.setCustomArgs(fragment.javaClass.simpleName,
                WeakReference(password.activity.changePasswordCallback))

        password.activity.supportFragmentManager
                .beginTransaction()
                .add(R.id.popupFragmentContainer, fragment, fragment.name)
                .commit()
    }
}
