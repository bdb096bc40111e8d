/*
 * Completion callback for a channel invitation, handing back the list of invited channel users
 * together with a WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannelUser;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

import java.util.List;

public interface WellaNorChannelInvitationCallback {

  void onChannelInvitationCompleted(List<WellaNorChannelUser> invitedUsers, WellaNorException exception);
}
