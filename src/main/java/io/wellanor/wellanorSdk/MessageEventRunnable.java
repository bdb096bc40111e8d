/*
 * Runs on the main thread and calls the message listener method that matches the event name held
 * by MessageFetchCallback, passing the fetched message. A delete passes only the message id and
 * its channel.
 */
package io.wellanor.wellanorSdk;

final class MessageEventRunnable implements Runnable {
    final MessageFetchCallback callback;
    final WellaNorMessage message;

    MessageEventRunnable(MessageFetchCallback callback, WellaNorMessage message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        if ("message:create".equals(this.callback.eventName)) {
            // The timestamp is cached for every created message before the listener check, so it
            // is cached even when no listener is registered.
            WellaNorClient.getInstance().cacheMessageTimestamp(this.message);
            // Each branch rechecks the listener because it may have been cleared after
            // MessageFetchCallback posted this runnable.
            if (this.callback.eventManager.messageListener != null) {
                this.callback.eventManager.messageListener.onMessagePosted(this.message);
            }
        } else if ("message:update".equals(this.callback.eventName)) {
            if (this.callback.eventManager.messageListener != null) {
                this.callback.eventManager.messageListener.onMessageUpdated(this.message);
            }
        } else if ("message:delete".equals(this.callback.eventName)) {
            if (this.callback.eventManager.messageListener != null) {
                this.callback.eventManager.messageListener.onMessageRemoved(this.message.id, this.message.channel);
            }
        } else if ("message:retry".equals(this.callback.eventName)) {
            if (this.callback.eventManager.messageListener != null) {
                this.callback.eventManager.messageListener.onMessageReuploaded(this.message);
            }
        }
    }
}
