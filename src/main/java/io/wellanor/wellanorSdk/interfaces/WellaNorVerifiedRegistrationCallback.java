package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorRegistrationResponse;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

/**
 * Returns a registration response object, unlike WellaNorRegistrationCallback, which passes back
 * the registered username and email.
 */
public interface WellaNorVerifiedRegistrationCallback {
  void onVerifiedRegistrationCompleted(WellaNorRegistrationResponse response, WellaNorException exception);
}
