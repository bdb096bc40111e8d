/*
 * On the main thread, passes the parsed user to the user listener for a user:update event posted
 * by EventManager; any other event name does nothing.
 */
package io.wellanor.wellanorSdk;

final class UserUpdateRunnable implements Runnable {
    final EventManager eventManager;
    final String eventName;
    final WellaNorUser user;

    UserUpdateRunnable(EventManager eventManager, String eventName, WellaNorUser user) {
        this.eventManager = eventManager;
        this.eventName = eventName;
        this.user = user;
    }

    @Override
    public final void run() {
        // Rechecked because the listener may be removed after EventManager posted this runnable.
        if (this.eventManager.userListener == null) return;
        if ("user:update".equals(this.eventName)) {
            this.eventManager.userListener.onUserUpdated(this.user);
        }
    }
}
