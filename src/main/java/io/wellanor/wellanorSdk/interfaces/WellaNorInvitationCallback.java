/*
 * Completion callback for an invitations request, passing a WellaNorInvitationResponse together
 * with a WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorInvitationResponse;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorInvitationCallback {

  void onInvitationsRequestCompleted(WellaNorInvitationResponse response, WellaNorException exception);
}
