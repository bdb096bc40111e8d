/*
 * Completion callback for verification, passing a WellaNorVerificationResponse together with a
 * WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorVerificationResponse;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorVerificationCallback {
  void onVerificationCompleted(WellaNorVerificationResponse response, WellaNorException exception);
}
