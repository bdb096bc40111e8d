package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorConnectionState;

/**
 * State changes and errors arrive separately; errors use a plain Exception, not
 * WellaNorException.
 */
public interface WellaNorConnectionListener {

  void onConnectionStateChanged(WellaNorConnectionState state);

  void onConnectionError(Exception e);
}
