/*
 * Reports registration of a notification token, passing the registered WellaNorNotificationToken,
 * and its unregistration; each callback carries a WellaNorException for failures.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorNotificationToken;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorNotificationRegistrationCallback {
  void onNotificationTokenRegistered(WellaNorNotificationToken token, WellaNorException exception);
  void onNotificationTokenUnregistered(WellaNorException exception);
}
