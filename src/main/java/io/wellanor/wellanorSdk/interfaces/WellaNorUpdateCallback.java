/*
 * Generic update callback passing the updated E with a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorUpdateCallback <E> {
  void onUpdateComplete(E updatedObject, WellaNorException exception);
}
