/*
 * Generic creation callback passing the created T with a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorCreateCallback<T> {
    void onCreateComplete(T object, WellaNorException exception);
}
