package io.wellanor.wellanorSdk;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

/**
 * Receives the message fetched by MessageFetchTask for a message event.
 */
final class MessageFetchCallback implements WellaNorFetchCallback {
    final EventManager eventManager;
    final String eventName;

    MessageFetchCallback(EventManager eventManager, String str) {
        this.eventManager = eventManager;
        this.eventName = str;
    }

    @Override
    public final void onFetchComplete(Object obj, WellaNorException wellaNorException) {
        WellaNorMessage wellaNorMessage = (WellaNorMessage) obj;
        // A fetch error or a missing listener drops the event. The listener is read again when the
        // runnable runs.
        if (wellaNorException == null && this.eventManager.messageListener != null) {
            WellaNorClient.runOnMainThread(new MessageEventRunnable(this, wellaNorMessage));
        }
    }
}
