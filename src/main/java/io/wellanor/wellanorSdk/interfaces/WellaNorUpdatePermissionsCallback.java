/*
 * Signals permissions update completion through a single WellaNorException parameter.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorUpdatePermissionsCallback {
  void onPermissionsUpdated(WellaNorException e);
}
