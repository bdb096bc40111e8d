package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorRegistrationCallback {
  /**
   * Registration returns two token strings, JWT and refreshJWT, alongside any failure.
   */
  void onRegistrationComplete(String JWT, String refreshJWT, WellaNorException exception);
}
