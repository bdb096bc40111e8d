/*
 * Holds the shared protocol state, starting at TCP, and the listeners told about changes. When the
 * native QUIC connection gives up, fallbackToTcp moves QUIC to QUIC_FALLBACK, disables native
 * support, notifies listeners and then pings the QUIC server, or, with no network, registers a
 * device-state receiver and tries again when the device state changes.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;

import java.util.ArrayList;

final class ProtocolManager implements WellaNorDeviceStateReceiver.Listener {
    int protocolState;

    WellaNorClient client;

    ArrayList<ProtocolListener> listeners;

    WellaNorDeviceStateReceiver deviceStateReceiver;

    ProtocolManager(final WellaNorClient client) {
        this.client = client;
        this.protocolState = ProtocolState.TCP;
        this.listeners = new ArrayList<>();
        this.deviceStateReceiver = new WellaNorDeviceStateReceiver(this);
    }

    interface ProtocolListener {
        void onProtocolStateChanged(final int protocolState);
    }

    private void pingOrWaitForNetwork() {
        if (WellaNorClient.isNetworkAvailable(this.client.getContext())) {
            WellaNorClient.startPingingQuicServer();
        } else {
            this.deviceStateReceiver.register(this.client.getContext());
        }
    }

    final void fallbackToTcp() {
        // Only QUIC falls back; any other state returns without notifying, so repeat calls do
        // nothing.
        if (this.protocolState != ProtocolState.QUIC) {
            return;
        }

        this.protocolState = ProtocolState.QUIC_FALLBACK;
        this.client.setNativeQuicSupportEnabled(false);
        for (ProtocolListener listener : this.listeners) {
            listener.onProtocolStateChanged(this.protocolState);
        }
        pingOrWaitForNetwork();
    }

    @Override
    public final void onDeviceStateChanged() {
        // Unregister the receiver; it may already be unregistered.
        Context context = this.client.getContext();
        try {
            // Unregistering first means the receiver is registered at most once while waiting,
            // since pingOrWaitForNetwork may register it again.
            context.unregisterReceiver(this.deviceStateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered.
        }
        pingOrWaitForNetwork();
    }
}
