/*
 * Completion callback for a mark-read job: when the job ends with no error, it removes the current
 * message's notification through a fresh NotificationsWrapper; on failure nothing happens.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import androidx.fragment.app.FragmentActivity

internal class MarkReadDoneListener(
        private val activity: FragmentActivity,
        private val currMessage: MessageDesc
) : JobManager.OnDone {
    override fun onDone(e: Throwable?) {
        if (e == null) (NotificationsWrapper(activity)
                .removeMessageNotification(currMessage.id))
    }
}
