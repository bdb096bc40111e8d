/*
 * Second step of the channel-user event chain: it receives the fetched channel, attaches the
 * already fetched user to the channel user, and posts a ChannelUserEventRunnable to the main
 * thread.
 */
package io.wellanor.wellanorSdk;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

final class ChannelFetchCallback implements WellaNorFetchCallback {
    final ChannelUserFetchCallback channelUserCallback;
    final WellaNorUser user;

    ChannelFetchCallback(ChannelUserFetchCallback channelUserCallback, WellaNorUser user) {
        this.channelUserCallback = channelUserCallback;
        this.user = user;
    }

    @Override
    public final void onFetchComplete(Object fetchedObject, WellaNorException wellaNorException) {
        WellaNorChannel wellaNorChannel = (WellaNorChannel) fetchedObject;
        // The fetch error argument is not read here; a failed fetch is skipped only through the
        // null channel test. Nothing is posted when the user, the channel or the listener is
        // missing.
        if (!(this.user == null || wellaNorChannel == null || this.channelUserCallback.eventManager.channelUsersListener == null)) {
            this.channelUserCallback.channelUser.fulfillWithUser(this.user);
            WellaNorClient.runOnMainThread(new ChannelUserEventRunnable(this, wellaNorChannel));
        }
    }
}
