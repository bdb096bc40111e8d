package io.wellanor.wellanorSdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The base class that only mainly overrides Google's base FirebaseMessagingService into something
 * suited for the WellaNor SDK. If you'd rather handle FCM on your own, you can still integrate
 * WellaNor by issuing a manual call to {@link WellaNorClient#NotifyReceivedRemoteMessage}.
 */
public abstract class WellaNorNotificationService extends FirebaseMessagingService {
    
    /**
     * See {@link FirebaseMessagingService#onMessageReceived(RemoteMessage)}.
     *
     * @param   remoteMessage   The Remote message that was received by WellaNor and the Firebase
     *                          Messaging service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // The base implementation runs first, then WellaNor gets the message.
        super.onMessageReceived(remoteMessage);
        // A message goes to the subclass only when the client reports it did not handle it, so one
        // message never reaches both.
        if (!WellaNorClient.NotifyReceivedRemoteMessage(remoteMessage)) {
            onFirebaseMessageReceived(remoteMessage);
        }
    }
    
    /**
     * The abstract message reception method that you can implement in your application to integrate
     * WellaNor smoothly with your own Firebase messaging events. This method is called only when
     * the received message is not handled by WellaNor, and you can process any other
     * Firebase events using this method.
     *
     * @param   message     The received Remote message from the Firebase cloud.
     */
    public abstract void onFirebaseMessageReceived(RemoteMessage message);
    
}
