package io.wellanor.wellanorSdk;

/**
 * Receiver connection used while the protocol state is QUIC. Commands and connects go through
 * WellaNorClient's static native calls, not an owned socket.
 */
final class NativeConnection extends ReceiverConnectionBase implements
        PingScheduler.PingTimeoutListener, ReconnectManager.ReconnectCallback {

    ReconnectManager stateManager;

    PingScheduler networkMonitor;

    boolean shouldReconnect;

    int retryCount;

    NativeConnection(final WellaNorClient client) {
        super(client);

        this.stateManager = new ReconnectManager(this);

        this.networkMonitor = new PingScheduler(client.getContext(), this);
        this.shouldReconnect = false;
        this.retryCount = 0;
    }

    /**
     * Simple internal method for sending commands to the server.
     * @param command command
     */
    @Override
    final void sendCommand(final String command) {
        WellaNorClient.sendOptimisticReceiverCommand(command);
    }

    /**
     * Handle client side timeout of agent.
     */
    @Override
    public final void onPingTimeout() {
        // Set before disconnecting so that the resulting handleClose retries instead of staying
        // down.
        this.shouldReconnect = true;
        WellaNorClient.disconnectNativeOptimisticReceiver();
    }

    final void handleClose(final int errorCode) {
        this.networkMonitor.stop();

        // Either condition abandons the native transport. After fallbackToTcp the state is no
        // longer QUIC, so selectConnection replaces this with a WebSocketConnection.
        if (errorCode == -356 || this.retryCount >= 2) {
            // Give up on the native connection and fall back to TCP.
            this.stateManager.disconnect();
            client.getProtocolManager().fallbackToTcp();
            client.getOptimisticReceiver().selectConnection();
        } else {
            this.stateManager.setState(WellaNorConnectionState.DISCONNECTED);

            sendFilterIfConnected();

            // Retry only after a ping timeout. stop() clears shouldReconnect first, so a requested
            // close stays closed.
            if (this.shouldReconnect) {
                this.stateManager.retryIfDisconnected();
            }
        }
    }

    /**
     * Called by the native callbacks after each state change. Like WebSocketConnection's
     * onStateChanged, it resends the filter once connected.
     */
    final void notifyStateChanged() {
        sendFilterIfConnected();
    }

    @Override
    public final void reconnect() {
        WellaNorClient.connectNativeOptimisticReceiver();
    }

    /**
     * Get the current connection state.
     * @return current connection state
     */
    @Override
    final WellaNorConnectionState getConnectionState() {
        return this.stateManager.state;
    }

    @Override
    final void start() {
        this.stateManager.retryIfDisconnected();
    }

    @Override
    final void stop() {
        // Cleared before disconnecting so the close that follows is not retried. resetFilter then
        // drops filter settings until they are set again.
        this.shouldReconnect = false;

        this.stateManager.disconnect();
        WellaNorClient.disconnectNativeOptimisticReceiver();
        resetFilter();
    }
}
