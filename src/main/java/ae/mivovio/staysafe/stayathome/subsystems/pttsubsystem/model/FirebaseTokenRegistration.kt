/*
 * Callable task that registers a notification token with the WellaNor instance. The work is
 * launched on the shared PttModel coroutine scope and wrapped in the Retry helper, and nothing is
 * launched when that scope is null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry

import io.wellanor.wellanorSdk.WellaNorNotificationToken

internal class FirebaseTokenRegistration(
    private val wellaNorNotificationToken: WellaNorNotificationToken
) : () -> Unit {
    
    override fun invoke() {
        registerToken()
    }
    
    private fun registerToken() {
        // Register the Firebase token, retrying with exponential back-off.
        PttModel.coroutine?.let { coroutine ->
            coroutine.launch {
                Retry(coroutine).exponentialBackOffAsync(5, 5, 1000) {
                    // When safeVlInstance returns null, the safe call skips the registration for
                    // that trial.
                    PttModel.safeVlInstance()?.registerNotificationToken(wellaNorNotificationToken)
                    Retry.TrialResult(true, true)
                }.await()
            }
        }
    }
}
