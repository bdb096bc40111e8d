/*
 * Delivers a push message to a new WellaNorFirebaseMessageService once the PTT model is ready.
 * Nothing happens unless LifeCycleShell.loggedInCriterion passes, and the model is initialised
 * before its login state is read. If the model is already logged in the message is posted at once;
 * otherwise delivery is queued as a login task named MissedPush.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.services.WellaNorFirebaseMessageService

import android.content.Context

import com.google.firebase.messaging.RemoteMessage

internal suspend fun forwardMessageToVL(model: PttModel, context: Context, remoteMessage: RemoteMessage) {
    if(!LifeCycleShell.loggedInCriterion(context)) return
    model.init(context, false)
    if(model.isAlreadyLoggedIn()){
        //post directly
        WellaNorFirebaseMessageService().onMessageReceived(remoteMessage)
    } else {
        //post through login task
        model.addOnLoginTask("MissedPush") {
            WellaNorFirebaseMessageService().onMessageReceived(remoteMessage)
        }
    }
}
