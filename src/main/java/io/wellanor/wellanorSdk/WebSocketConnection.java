/*
 * Optimistic receiver transport over a WebSocket at ws/push: binary frames become audio for the
 * current message, text frames become control events, and the filter is resent on each state
 * change once connected. start resumes the socket manager; stop disconnects it and clears the
 * filter, so the filter must be set again after a restart.
 */
package io.wellanor.wellanorSdk;

import android.text.TextUtils;

import okio.ByteString;

final class WebSocketConnection extends ReceiverConnectionBase implements
        WellaNorSocketManager.Listener {

    private WellaNorSocketManager socketManager;

    WebSocketConnection(final WellaNorClient client) {
        super(client);
        this.socketManager = new WellaNorSocketManager(client,
                client.getConfiguration(), this);
        this.socketManager.path = "ws/push";
    }

    /**
     * Simple internal method for sending commands to the server.
     * @param command command
     */
    @Override
    final void sendCommand(final String command) {
        // Empty or null commands are never sent.
        if (!TextUtils.isEmpty(command)) {
            this.socketManager.webSocket.send(command);
        }
    }

    @Override
    final WellaNorConnectionState getConnectionState() {
        return this.socketManager.getState();
    }

    @Override
    final void start() {
        this.socketManager.resume();
    }

    @Override
    final void stop() {
        this.socketManager.disconnect();
        resetFilter();
    }

    @Override
    public final void onStateChanged(final WellaNorConnectionState state) {
        sendFilterIfConnected();
    }

    @Override
    public final void onError(final Throwable error) {

    }

    @Override
    public final void onBinaryMessage(final ByteString receivedBytes) {
        // toByteArray copies the frame into a new array before it reaches handleAudioData.
        handleAudioData(receivedBytes.toByteArray());
    }

    @Override
    public final void onTextMessage(final String data) {
        handleEvent(data);
    }
}
