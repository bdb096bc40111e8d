package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorRegistrationCallback {
  /**
   * On success the registered username and email are passed back; on failure both are null and
   * the exception is set.
   */
  void onRegistrationComplete(String username, String email, WellaNorException exception);
}
