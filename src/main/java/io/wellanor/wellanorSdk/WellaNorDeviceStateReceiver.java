package io.wellanor.wellanorSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Connectivity receiver for the parts that wait for a network. It reports every connectivity
 * change to its listener, which unregisters it and registers it again while the network is still
 * missing.
 */
final class WellaNorDeviceStateReceiver extends BroadcastReceiver {

    interface Listener {
        void onDeviceStateChanged();
    }

    private final Listener listener;

    WellaNorDeviceStateReceiver(Listener listener) {
        this.listener = listener;
    }

    void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast handed over on registration is the state already known, not a
        // change; reporting it would make a listener without network register again at once.
        if (isInitialStickyBroadcast()) {
            return;
        }
        this.listener.onDeviceStateChanged();
    }
}
