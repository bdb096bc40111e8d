/*
 * Completion callback for a channel request, passing a single channel user together with a
 * WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannelUser;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorChannelRequestCallback {

  void onChannelRequestCompleted(WellaNorChannelUser channelUser, WellaNorException exception);
}
