/*
 * Routes incoming FCM messages and tokens. Messages the voice layer SDK recognises go straight to
 * the PTT model. Other messages are parsed into one of three payload types, whose extras start the
 * shell service with ON_PUSH_NOTIFICATION. A new token starts the service with
 * REGISTER_FOR_GCM_ACTION. Both service starts go through startShell, which starts the service in
 * the foreground and logs when the platform refuses.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNDataRawBundle
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationParser
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Intent

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.wellanor.wellanorSdk.WellaNorClient

/**
 * The app's FCM receiver: a new token goes to the shell service's REGISTER_FOR_GCM_ACTION, a push
 * of the app's own is parsed and handed to its ON_PUSH_NOTIFICATION, and a voice layer push goes
 * to the PTT model.
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The voice layer check comes first, so its messages never reach the app's own parser.
        if (WellaNorClient.isWellaNorMessage(remoteMessage)) {
            PttModel.getInstance().forwardMessageToVL(applicationContext, remoteMessage)
            return
        }
        // Each recognised payload type becomes the Bundle that rides on the service intent. Any
        // other parse result drops the message.
        val extras = when (val payload = PushNotificationParser().parse(remoteMessage)) {
            is PNData -> payload.toBundle()
            is PTTPNData -> payload.toBundle()
            is PNDataRawBundle -> payload.bundle
            else -> {
                Log.w(LOG_TAG, "Dropping a push that can't be parsed")
                return
            }
        }
        startShell(Intent(this, ShellService::class.java).setAction(ShellService.ON_PUSH_NOTIFICATION).putExtras(extras))
    }

    /**
     * The token travels in the REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN extra for the shell service
     * to register.
     */
    override fun onNewToken(token: String) {
        startShell(Intent(this, ShellService::class.java).setAction(ShellService.REGISTER_FOR_GCM_ACTION)
                .putExtra(ShellService.REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN, token))
    }

    /**
     * Only IllegalStateException is caught, which is what startForegroundService throws when a
     * start from the background is not allowed. Other exceptions propagate.
     */
    private fun startShell(intent: Intent) {
        try {
            ContextCompat.startForegroundService(applicationContext, intent)
        } catch (e: IllegalStateException) {
            Log.w(LOG_TAG, "Could not start the shell service for ${intent.action}: $e")
        }
    }

    companion object {
        private const val LOG_TAG = "FCMReceiver"
    }
}
