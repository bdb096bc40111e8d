/*
 * Shared logic for the optimistic receiver connections: a pre-stream channel filter sent as a
 * send:filter command, and tracking of the single message being streamed. handleEvent reads
 * control events: send:message records the message id, tells the client streaming started and
 * publishes a message:create event, while send:finished, send:aborted and send:error end the
 * stream. handleAudioData forwards audio only while a message id is set. Subclasses supply the
 * transport through sendCommand, start, stop and getConnectionState.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class ReceiverConnectionBase {
    protected WellaNorClient client;
    /**
     * The filter is sent on connect only while this is true; resetFilter clears it along with the
     * channels and mode.
     */
    boolean filterEnabled;

    /**
     * Mode determines how filterChannels is used.
     */
    WellaNorPreStreamFilter filterMode;

    /**
     * A list of channels to be included or excluded from the stream.
     */
    List<String> filterChannels;

    /**
     * Id of the message being streamed, null when idle.
     */
    String currentMessageId;

    ReceiverConnectionBase(final WellaNorClient client) {
        this.client = client;
        this.filterEnabled = false;
        this.filterMode = WellaNorPreStreamFilter.BLACKLIST;
        this.filterChannels = new ArrayList<>();
    }

    abstract void sendCommand(final String command);

    final boolean isReceivingMessage() {
        return this.currentMessageId != null;
    }

    final void sendFilter() {
        JsonArray filteredIds = new JsonArray();
        for (String id : this.filterChannels) {
            filteredIds.add(id);
        }

        JsonObject filterData = new JsonObject();
        // Example: BLACKLIST with channels ["a","b"] sends
        // {"event":"send:filter","data":{"blacklist":["a","b"]}}. Locale.ROOT keeps the key
        // independent of the device locale.
        filterData.add(this.filterMode.name().toLowerCase(Locale.ROOT), filteredIds);

        JsonObject command = new JsonObject();
        command.addProperty("event", "send:filter");
        command.add("data", filterData);

        sendCommand(command.toString());
    }

    final void resetFilter() {
        this.filterEnabled = false;
        this.filterMode = WellaNorPreStreamFilter.BLACKLIST;
        this.filterChannels.clear();
    }

    final void sendFilterIfConnected() {
        // Needs both a live connection and an enabled filter; subclasses call it on state changes,
        // so the filter is resent after every reconnect.
        if (getConnectionState() == WellaNorConnectionState.CONNECTED && this.filterEnabled) {
            sendFilter();
        }
    }

    final void handleAudioData(final byte[] opusBytes) {
        if (isReceivingMessage()) {
            // Bytes arriving with no message in progress are dropped.
            WellaNorClient.didReceiveOptimisticMessageData(this.currentMessageId, opusBytes,
                    opusBytes.length);
        }
    }

    final void handleEvent(final String data) {
        WellaNorEvent optimisticEvent = WellaNorEvent.parseOptionalData(data);

        if (optimisticEvent == null) {
            return;
        }

        switch (optimisticEvent.eventName) {
            case "send:message":
                // A new message is being streamed. If a WellaNorEvent could be parsed,
                // cache the current message's Id in memory so that messages can be streamed
                // one at a time.

                if (optimisticEvent.data != null) {
                    // A message that fails to parse is skipped and leaves any earlier id in place,
                    // as does a send:message without data.
                    WellaNorMessage message = WellaNorMessage.fromJson(optimisticEvent.data);
                    if (message == null) {
                        break;
                    }

                    // A new send:message replaces the earlier id without a finish call for it.
                    this.currentMessageId = message.id;
                    WellaNorClient.didStartReceivingOptimisticMessageData(this.currentMessageId);

                    // Published as message:create so listeners learn of the message through the
                    // usual event path.
                    EventManager.getInstance().processEvent(
                            new WellaNorEvent("message:create", optimisticEvent.data));
                }
                break;
            case "send:finished":
            case "send:aborted":
            case "send:error":
                if (isReceivingMessage()) {
                    WellaNorClient.didFinishReceivingOptimisticMessageData(this.currentMessageId);
                }
                // Clear the current message's Id.
                this.currentMessageId = null;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the connection or instigates the reconnect logic.
     */
    abstract void start();

    abstract void stop();

    abstract WellaNorConnectionState getConnectionState();
}
