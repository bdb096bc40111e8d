/*
 * Bridges Firebase Cloud Messaging into the PTT subsystem. Each push is logged. A WellaNor push
 * that arrives while PTT is not logged in is handed to PttModel. Every new token is registered
 * with PttModel.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.services

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import com.google.firebase.messaging.RemoteMessage
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorNotificationService
import io.wellanor.wellanorSdk.WellaNorNotificationToken

class WellaNorFirebaseMessageService : WellaNorNotificationService() {
    override fun onFirebaseMessageReceived(message: RemoteMessage) {
        Log.v("FirebaseMessageService", "message $message")
        // A PTT push that the SDK couldn't take yet (not logged in) waits for the PTT login.
        if (WellaNorClient.isWellaNorMessage(message) && !PttModel.getInstance().isAlreadyLoggedIn())
            PttModel.getInstance().forwardMessageToVL(applicationContext, message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The raw token string is wrapped in the SDK's token type before it is registered through
        // PttModel's static method, after the base class has seen it.
        PttModel.registerFirebaseToken(WellaNorNotificationToken(token))
    }
}
