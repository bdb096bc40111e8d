package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

/**
 * Generic over T, which is passed back as objectId together with any failure.
 */
public interface WellaNorRemoveCallback<T> {

  void onRemoveCompleted(T objectId, WellaNorException exception);
}
