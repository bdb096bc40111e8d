/*
 * Schedules reconnect attempts with growing delays whenever the state drops to DISCONNECTED other
 * than from DISCONNECTING. With the network up, a RetryRunnable is posted after retryDelay. With
 * the network down, the delay is reset and the device state receiver is registered; its
 * onDeviceStateChanged callback unregisters it and tries scheduling again. A CONNECTED state
 * resets the delay to 500 ms.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;

final class ReconnectManager implements WellaNorDeviceStateReceiver.Listener {
    private ReconnectCallback callback;
    private WellaNorDeviceStateReceiver receiver;
    /**
     * Milliseconds before the next attempt. It starts at 500, grows with each attempt, and returns
     * to 500 on CONNECTED or when the network is down.
     */
    private long retryDelay = 500;
    WellaNorConnectionState state;

    class RetryRunnable implements Runnable {
        RetryRunnable() {
        }

        @Override
        public final void run() {
            // Back off by 30% per attempt, capped at 15 seconds
            double delay = ReconnectManager.this.retryDelay;
            // The attempt runs after the old delay, and the next one waits longer: 500 becomes
            // 650, then 845, then 1098 (1098.5 truncated), up to the 15000 cap after enough
            // failures.
            ReconnectManager.this.retryDelay = (long) Math.min(delay * 1.3d, 15000.0d);
            ReconnectManager.this.callback.reconnect();
        }
    }

    interface ReconnectCallback {
        void reconnect();
    }

    ReconnectManager(ReconnectCallback callback) {
        this.callback = callback;
        this.receiver = new WellaNorDeviceStateReceiver(this);
        this.state = WellaNorConnectionState.DISCONNECTED;
    }

    private void scheduleReconnect() {
        if (WellaNorClient.isNetworkAvailable(WellaNorClient.getInstance().getContext())) {
            WellaNorClient.runOnMainThreadWithDelay(new RetryRunnable(), this.retryDelay);
        } else {
            // Wait for the device state receiver to report connectivity again
            this.retryDelay = 500;
            this.receiver.register(WellaNorClient.getInstance().getContext());
        }
    }

    /**
     * Reconnects at once, with no delay and no change to the backoff, and only when the state is
     * DISCONNECTED.
     */
    final void retryIfDisconnected() {
        if (this.state == WellaNorConnectionState.DISCONNECTED) {
            this.callback.reconnect();
        }
    }

    final void setState(WellaNorConnectionState newState) {
        WellaNorConnectionState oldState = this.state;
        this.state = newState;
        // A drop that follows DISCONNECTING was requested, so no reconnect is scheduled.
        if (newState == WellaNorConnectionState.DISCONNECTED && oldState != WellaNorConnectionState.DISCONNECTING) {
            scheduleReconnect();
        } else if (this.state == WellaNorConnectionState.CONNECTED) {
            this.retryDelay = 500;
        }
    }

    final void disconnect() {
        // Sets the field directly instead of calling setState, so no reconnect is scheduled.
        this.state = WellaNorConnectionState.DISCONNECTED;
        Context context = WellaNorClient.getInstance().getContext();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            context.unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public final void onDeviceStateChanged() {
        Context context = WellaNorClient.getInstance().getContext();
        try {
            // Unregistered first, so that scheduleReconnect can register it again if the network
            // is still down.
            context.unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
        }
        scheduleReconnect();
    }
}
