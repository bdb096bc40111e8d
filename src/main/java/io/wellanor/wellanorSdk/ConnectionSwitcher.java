package io.wellanor.wellanorSdk;

/**
 * Manages switching between the WebSocket and the native connection.
 */
final class ConnectionSwitcher implements ProtocolManager.ProtocolListener {

    ReceiverConnectionBase currentConnection;

    private WellaNorClient client;

    private boolean active;

    ConnectionSwitcher(final WellaNorClient client) {
        this.client = client;
        this.active = false;
    }

    @Override
    public final void onProtocolStateChanged(final int protocolState) {
        // Changes are ignored before any connection exists or after stop(). Otherwise the
        // connection is swapped when its type no longer matches: native only for QUIC, WebSocket
        // for every other state.
        if (this.currentConnection == null) {
            return;
        }

        if (!this.active) {
            return;
        }

        if ((protocolState == ProtocolState.QUIC
                && currentConnection instanceof WebSocketConnection)
                || (protocolState != ProtocolState.QUIC
                && currentConnection instanceof NativeConnection)) {
            stop();
            selectConnection();
        }
    }

    /**
     * Create or resume the appropriate connection based upon the ProtocolState.
     */
    final void selectConnection() {
        // Marks the switcher active so later protocol changes can swap the connection.
        this.active = true;

        // A connecting or connected connection is left alone even when its type no longer matches
        // the protocol state.
        if (getConnectionState() == WellaNorConnectionState.CONNECTING
                || getConnectionState() == WellaNorConnectionState.CONNECTED) {
            // The connection is attempting to establish a connection,
            // or it is already available. Do nothing.
            return;
        }

        if (client.getProtocolManager().protocolState == ProtocolState.QUIC) {
            // QUIC has been enabled, if a native connection exists, just start it,
            // otherwise, switch connections.
            if (this.currentConnection != null
                    && this.currentConnection instanceof NativeConnection) {
                this.currentConnection.start();
            } else {
                // Stop and start the connection
                if (this.currentConnection != null) {
                    // The old connection is stopped before it is replaced, so it disconnects and
                    // clears its filter.
                    this.currentConnection.stop();
                    this.currentConnection = new NativeConnection(client);
                } else {
                    this.currentConnection = new NativeConnection(client);
                }
                this.currentConnection.start();
            }
        } else {
            // Native connection is not available, use WebSockets.
            if (this.currentConnection != null
                    && this.currentConnection instanceof WebSocketConnection) {
                this.currentConnection.start();
            } else {
                if (this.currentConnection != null) {
                    this.currentConnection.stop();
                    this.currentConnection = new WebSocketConnection(client);
                } else {
                    this.currentConnection = new WebSocketConnection(client);
                }
                this.currentConnection.start();
            }
        }
    }

    final WellaNorConnectionState getConnectionState() {
        if (this.currentConnection != null) {
            return this.currentConnection.getConnectionState();
        }
        // Having no connection yet reads as disconnected.
        return WellaNorConnectionState.DISCONNECTED;
    }

    final void stop() {
        // Cleared first so protocol changes no longer restart anything.
        this.active = false;
        if (this.currentConnection != null) {
            this.currentConnection.stop();
        }
    }
}
