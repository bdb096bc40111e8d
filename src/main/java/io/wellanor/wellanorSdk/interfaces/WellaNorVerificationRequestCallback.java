/*
 * Reports a verification request's outcome with a WellaNorVerificationRequestResponse and a
 * WellaNorException, separately from the verification result callback.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorVerificationRequestResponse;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorVerificationRequestCallback {
  void onVerificationRequested(WellaNorVerificationRequestResponse response, WellaNorException exception);
}
