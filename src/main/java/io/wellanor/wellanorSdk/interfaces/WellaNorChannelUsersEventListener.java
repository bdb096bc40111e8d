/*
 * Receives events about individual members of a channel rather than the channel itself. Each
 * method passes the affected channel user first and the channel second, covering invitations, join
 * requests, joining, leaving and updates.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorChannelUser;

public interface WellaNorChannelUsersEventListener {

  void onUserInvitedToChannel(WellaNorChannelUser channelUser, WellaNorChannel channel);

  void onUserRequestedToJoinChannel(WellaNorChannelUser channelUser, WellaNorChannel channel);

  void onUserJoinedChannel(WellaNorChannelUser channelUser, WellaNorChannel channel);

  void onUserLeftChannel(WellaNorChannelUser channelUser, WellaNorChannel channel);

  void onUserUpdatedInChannel(WellaNorChannelUser channelUser, WellaNorChannel channel);
}
