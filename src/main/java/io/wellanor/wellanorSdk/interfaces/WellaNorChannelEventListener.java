/*
 * Receives channel-level events, each passing the affected WellaNorChannel: invitations received
 * or requested, joining, leaving and channel updates.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;

public interface WellaNorChannelEventListener {

  void onInvitationReceivedForChannel(WellaNorChannel channel);

  void onRequestedInvitationForChannel(WellaNorChannel channel);

  void onJoinedChannel(WellaNorChannel channel);

  void onLeftChannel(WellaNorChannel channel);

  void onChannelUpdated(WellaNorChannel channel);
}
