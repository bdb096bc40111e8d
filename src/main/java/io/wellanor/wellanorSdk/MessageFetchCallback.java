/*
 * Receives the fetched message for a message event and posts a MessageEventRunnable to the main
 * thread; that runnable switches on this callback's eventName field.
 */
package io.wellanor.wellanorSdk;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

final class MessageFetchCallback implements WellaNorFetchCallback {
    final EventManager eventManager;
    final String eventName;

    MessageFetchCallback(EventManager eventManager, String eventName) {
        this.eventManager = eventManager;
        this.eventName = eventName;
    }

    @Override
    public final void onFetchComplete(Object fetchedObject, WellaNorException wellaNorException) {
        WellaNorMessage wellaNorMessage = (WellaNorMessage) fetchedObject;
        // A fetch error or a missing listener drops the event, so a message:create that ends here
        // is not timestamp-cached either.
        if (wellaNorException == null && this.eventManager.messageListener != null) {
            WellaNorClient.runOnMainThread(new MessageEventRunnable(this, wellaNorMessage));
        }
    }
}
