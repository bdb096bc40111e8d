/*
 * Generic fetch callback passing the fetched E with a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorFetchCallback<E> {
  void onFetchComplete(E fetchedObject, WellaNorException exception);
}
