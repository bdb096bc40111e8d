package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper

import android.content.Context
import android.content.DialogInterface

/**
 * This is a listener that restarts the SOS countdown after a remote
 * cancellation and removes the SOS-cancelled notification.
 */
internal class StartRemotelyCancelledDialogueListener(private val context: Context) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // If the model is unavailable, the countdown is not restarted, but the notification is
        // still removed.
        PanicModel.getInstance(context)?.startCountdown()
        NotificationsWrapper.removeSosCancelledNotification(context)
    }
}
