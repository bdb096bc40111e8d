/*
 * Reports the outcome of subscribing to and unsubscribing from a channel's events, each passing
 * the channel and a WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorChannelSubscriptionCallback {

  void onSubscribedToChannelEvents(WellaNorChannel channel, WellaNorException exception);

  void onUnsubscribeFromChannelEvents(WellaNorChannel channel, WellaNorException exception);
}
