/*
 * Signals logout completion through a WellaNorException parameter, with no result object.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorLogoutCallback {
  void onLogoutComplete(WellaNorException exception);
}
