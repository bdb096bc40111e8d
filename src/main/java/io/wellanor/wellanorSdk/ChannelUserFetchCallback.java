/*
 * First step of the channel-user event chain. After the user named in the event is fetched, it
 * requests the event's channel and hands the user and itself to a ChannelFetchCallback, which
 * carries eventManager, channelUser and eventName on to the final dispatch.
 */
package io.wellanor.wellanorSdk;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

final class ChannelUserFetchCallback implements WellaNorFetchCallback {
    final EventManager eventManager;
    final WellaNorChannelUser channelUser;
    final String channelId;
    final WellaNorClient client;
    final String eventName;

    ChannelUserFetchCallback(EventManager eventManager, WellaNorClient client, String channelId, WellaNorChannelUser channelUser, String eventName) {
        this.eventManager = eventManager;
        this.client = client;
        this.channelId = channelId;
        this.channelUser = channelUser;
        this.eventName = eventName;
    }

    @Override
    public final void onFetchComplete(Object fetchedObject, WellaNorException wellaNorException) {
        WellaNorUser wellaNorUser = (WellaNorUser) fetchedObject;
        // On a user fetch error the event is dropped, with no channel fetch and no listener call.
        if (wellaNorException == null) {
            this.client.getChannel(this.channelId, new ChannelFetchCallback(this, wellaNorUser));
        }
    }
}
