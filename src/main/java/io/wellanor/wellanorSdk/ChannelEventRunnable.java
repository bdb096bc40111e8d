/*
 * Delivers one channel-level push event to the channel listener on the main thread. EventManager
 * builds it with the parsed channel (null for channel:leave) and the raw event JSON, and run()
 * picks the listener method from the event name.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;

final class ChannelEventRunnable implements Runnable {
    final WellaNorChannel channel;
    final JsonObject data;
    final EventManager eventManager;
    final String eventName;

    ChannelEventRunnable(EventManager eventManager, String eventName, WellaNorChannel channel, JsonObject data) {
        this.eventManager = eventManager;
        this.eventName = eventName;
        this.channel = channel;
        this.data = data;
    }

    @Override
    public final void run() {
        // The listener is read again here because it can be cleared between posting and running;
        // with none set, the event is dropped.
        if (this.eventManager.channelListener == null) return;
        if ("channel:join".equals(this.eventName)) {
            this.eventManager.channelListener.onJoinedChannel(this.channel);
        } else if ("channel:leave".equals(this.eventName)) {
            // channel:leave carries no full channel, so a bare channel holding only the id from
            // the event data is passed on; a missing id field makes get() return null, and the
            // next call throws.
            WellaNorChannel wellaNorChannel = new WellaNorChannel();
            wellaNorChannel.id = this.data.get("id").getAsString();
            this.eventManager.channelListener.onLeftChannel(wellaNorChannel);
        } else if ("invite:create".equals(this.eventName)) {
            this.eventManager.channelListener.onInvitationReceivedForChannel(this.channel);
        } else if ("request:create".equals(this.eventName)) {
            this.eventManager.channelListener.onRequestedInvitationForChannel(this.channel);
        } else if ("channel:update".equals(this.eventName)) {
            this.eventManager.channelListener.onChannelUpdated(this.channel);
        }
    }
}
