/*
 * Final step of the channel-user event chain, run on the main thread. It pairs the channel user,
 * by now filled with its fetched user, with the fetched channel. It then calls the channel-users
 * listener method that matches the original event name; names outside the five channel:user events
 * do nothing.
 */
package io.wellanor.wellanorSdk;

final class ChannelUserEventRunnable implements Runnable {
    final WellaNorChannel channel;
    final ChannelFetchCallback fetchCallback;

    ChannelUserEventRunnable(ChannelFetchCallback fetchCallback, WellaNorChannel channel) {
        this.fetchCallback = fetchCallback;
        this.channel = channel;
    }

    @Override
    public final void run() {
        // Checked again on the main thread, since the listener may have been removed after
        // ChannelFetchCallback posted this runnable.
        if (this.fetchCallback.channelUserCallback.eventManager.channelUsersListener == null) return;
        if ("channel:user:invite".equals(this.fetchCallback.channelUserCallback.eventName)) {
            // Each branch passes the same channelUser object that ChannelFetchCallback filled
            // through fulfillWithUser.
            this.fetchCallback.channelUserCallback.eventManager.channelUsersListener.onUserInvitedToChannel(this.fetchCallback.channelUserCallback.channelUser, this.channel);
        } else if ("channel:user:join".equals(this.fetchCallback.channelUserCallback.eventName)) {
            this.fetchCallback.channelUserCallback.eventManager.channelUsersListener.onUserJoinedChannel(this.fetchCallback.channelUserCallback.channelUser, this.channel);
        } else if ("channel:user:leave".equals(this.fetchCallback.channelUserCallback.eventName)) {
            this.fetchCallback.channelUserCallback.eventManager.channelUsersListener.onUserLeftChannel(this.fetchCallback.channelUserCallback.channelUser, this.channel);
        } else if ("channel:user:request".equals(this.fetchCallback.channelUserCallback.eventName)) {
            this.fetchCallback.channelUserCallback.eventManager.channelUsersListener.onUserRequestedToJoinChannel(this.fetchCallback.channelUserCallback.channelUser, this.channel);
        } else if ("channel:user:update".equals(this.fetchCallback.channelUserCallback.eventName)) {
            this.fetchCallback.channelUserCallback.eventManager.channelUsersListener.onUserUpdatedInChannel(this.fetchCallback.channelUserCallback.channelUser, this.channel);
        }
    }
}
