package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

/**
 * Generic over T, the removed object, which is passed back together with any failure.
 */
public interface WellaNorRemoveCallback<T> {

  void onRemoveCompleted(T removedObject, WellaNorException exception);
}
