/*
 * Runnable that opens the change-password screen with the access token held in a shared Ref. A
 * null token shows nothing, and a null element makes !! throw.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import kotlin.jvm.internal.Ref

internal class ShowChangePasswordTask(private val sequence: LoginActivity.ForgotPasswordSequence,
                             private val auth: Ref.ObjectRef<ServerDetails.Auth>) : Runnable {
    override fun run() {
        auth.element!!.accessToken?.let { sequence.showChangePasswordFragment(it) }
    }
}
