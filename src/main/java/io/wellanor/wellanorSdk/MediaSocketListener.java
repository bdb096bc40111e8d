/*
 * Listens on the media WebSocket at ws/media through a WellaNorSocketManager and forwards
 * connection state and errors to an app listener on the main thread. After a reconnect it fetches
 * the messages missed since the cached timestamp. Text frames are parsed into events and handed to
 * EventManager, except that a message:create for a non-text message is dropped when the optimistic
 * receiver is expected to announce it itself, so the same message is not delivered twice.
 */
package io.wellanor.wellanorSdk;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

import java.util.Map;

import okhttp3.WebSocketListener;

import okio.ByteString;

final class MediaSocketListener extends WebSocketListener implements WellaNorSocketManager.Listener {

    private WellaNorClient client;

    WellaNorSocketManager socketManager;

    WellaNorConnectionListener connectionListener;

    /**
     * True once CONNECTED has been seen with no DISCONNECTING since; a later CONNECTED then counts
     * as a reconnect.
     */
    private boolean wasConnected;

    MediaSocketListener(final WellaNorClient client) {
        this.client = client;
        this.wasConnected = false;
        // The manager calls back into this object's onStateChanged, onError and message methods.
        this.socketManager = new WellaNorSocketManager(this.client, this);
        this.socketManager.path = "ws/media";
        this.socketManager.query = "?client=java-client&protocol=5";
    }

    @Override
    public final void onStateChanged(final WellaNorConnectionState state) {
        // If the client used to be connected and became disconnected,
        // fetch missed messages.
        switch (state) {
            // DISCONNECTING clears the flag, so a CONNECTED reached after it fetches nothing,
            // while one reached through other states only, such as DISCONNECTED, still fetches.
            case DISCONNECTING:
                wasConnected = false;
                break;
            case CONNECTED:
                if (wasConnected) {
                    long lastSeenTimestamp = this.client.getCachedMessageTimestamp();

                    // A timestamp of zero or less means none was cached, so there is no point to
                    // fetch from.
                    if (lastSeenTimestamp > 0) {
                        this.client.getMessagesSince(lastSeenTimestamp, 1, 500,
                                new WellaNorFetchCallback() {
                            @Override
                            public final void onFetchComplete(Object result, WellaNorException error) {
                                PaginatedResponse paginatedResponse = (PaginatedResponse) result;
                                if (error == null) {
                                    EventManager eventManager = EventManager.getInstance();
                                    Map missedMessages = (Map) paginatedResponse.getResult();
                                    // The cached timestamp only advances when a message listener
                                    // received the batch; without one, the next reconnect fetches
                                    // from the same point again.
                                    if (eventManager.messageListener != null) {
                                        eventManager.messageListener.onMissedMessagesRetrieved(
                                                missedMessages);
                                        WellaNorClient.getInstance().cacheMessageTimestamp(
                                                System.currentTimeMillis());
                                    }
                                }
                            }
                        });
                    }
                }
                wasConnected = true;
                break;
            default:
                break;
        }

        // The listener field is read when the runnable runs on the main thread, after any
        // missed-message fetch has already been started.
        WellaNorClient.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onConnectionStateChanged(state);
                }
            }
        });
    }

    @Override
    public final void onError(final Throwable error) {
        // Errors reach the app listener on the main thread; with no listener set they are dropped.
        WellaNorClient.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onConnectionError((Exception) error);
                }
            }
        });
    }

    /**
     * Binary frames carry nothing this listener uses and are ignored.
     */
    @Override
    public final void onBinaryMessage(final ByteString receivedBytes) {}

    @Override
    public final void onTextMessage(final String data) {
        final WellaNorEvent event = WellaNorEvent.parse(data);
        if (event != null) {
            // Every parsed event is delivered by default; only message:create can be held back.
            boolean sendAvoidRace = true;

            // Avoid the race condition if the server sends a message
            // that is currently being optimistically streamed.
            if ("message:create".equalsIgnoreCase(event.eventName)) {
                // A non-text message:create, or one whose data fails to parse, is dropped unless a
                // check below turns delivery back on.
                sendAvoidRace = false;
                // As long as the message create is not for a text message,
                // we will need to double check to prevent this race condition.
                WellaNorMessage message = WellaNorMessage.fromJson(event.data);
                if (message != null && "text".equals(message.type)) {
                    sendAvoidRace = true;
                } else if (message != null) {
                    ConnectionSwitcher optimisticReceiver = this.client.getOptimisticReceiver();

                    final boolean isReceivingMessage =
                            optimisticReceiver.currentConnection != null
                            && optimisticReceiver.currentConnection.isReceivingMessage();

                    final String currentStreamingMessageId =
                            optimisticReceiver.currentConnection != null
                            ? optimisticReceiver.currentConnection.currentMessageId
                            : null;

                    // A null streaming id makes this false rather than throwing.
                    final boolean isCurrentlyStreamingMessage =
                            message.id.equalsIgnoreCase(currentStreamingMessageId);

                    final boolean isConnected =
                            optimisticReceiver.getConnectionState()
                            == WellaNorConnectionState.CONNECTED;

                    // Check against blacklist / whitelist based on message's channel id.
                    boolean isIncludedInFilter = false;
                    if (optimisticReceiver.currentConnection != null) {
                        // True when the channel is kept out of the optimistic stream: listed under
                        // BLACKLIST, or missing from the list under any other mode. Example:
                        // BLACKLIST, list ["c1"], channel "c1" gives true == true, so true.
                        isIncludedInFilter = ((optimisticReceiver.currentConnection.filterMode
                                == WellaNorPreStreamFilter.BLACKLIST)
                                == optimisticReceiver.currentConnection.filterChannels
                                .contains(message.channelId));
                    }

                    // The socket delivers the message if the optimistic receiver is not connected,
                    // is busy with a different message, or will not stream this channel; otherwise
                    // it is dropped here because the receiver publishes its own message:create on
                    // send:message.
                    if (!isConnected
                            || (isReceivingMessage && !isCurrentlyStreamingMessage)
                            || isIncludedInFilter) {
                        sendAvoidRace = true;
                    }
                }
            }

            if (sendAvoidRace) {
                EventManager.getInstance().processEvent(event);
            }
        }
    }
}
