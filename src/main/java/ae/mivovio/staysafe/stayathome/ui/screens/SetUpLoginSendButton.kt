/*
 * Keeps the login send button faded and disabled while the lifecycle is shutting down, rechecking
 * every half second.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import kotlinx.coroutines.delay

internal suspend fun setUpLoginSendButton(activity: LoginActivity) {
    // The body always runs once, so the button always gets its state and listener.
    do {
        val shuttingDown = LifeCycleShell.isShuttingDown()
        activity.holder.loginSendButton.apply {
            alpha = if (shuttingDown) 0.1F else 1F
            isEnabled = !shuttingDown
            setOnClickListener(LoginButtonClickListener(activity))
        }
        delay(500)
    } while (shuttingDown && !activity.isFinishing)
}
