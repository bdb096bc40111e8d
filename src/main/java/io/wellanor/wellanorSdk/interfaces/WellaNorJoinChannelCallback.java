/*
 * Signals a channel join's completion, carrying only a WellaNorException parameter.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorJoinChannelCallback {
  void onJoinChannelComplete(WellaNorException exception);
}
