/*
 * Receives user update events, each passing the updated WellaNorUser.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorUser;

public interface WellaNorUserEventListener {

  void onUserUpdated(WellaNorUser user);
}
