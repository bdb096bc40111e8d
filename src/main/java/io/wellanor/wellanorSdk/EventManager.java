/*
 * Takes push events one at a time, skips recent repeats, parses each event's JSON and routes it by
 * name to the registered listeners. User and channel events are parsed here and posted straight to
 * the main thread. Channel-user events go through a user fetch and then a channel fetch, via
 * ChannelUserFetchCallback, ChannelFetchCallback and ChannelUserEventRunnable. Message events go
 * through MessageFetchTask and MessageFetchCallback. The four listener fields are shared with
 * those runnables and callbacks, which read them again before calling.
 */
package io.wellanor.wellanorSdk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorUserEventListener;

import java.util.LinkedList;

final class EventManager {
    /**
     * Lazily created instance that getInstance() returns for the whole process.
     */
    private static EventManager instance;
    private EventBuffer<WellaNorEvent> recentEvents = new EventBuffer<>();
    WellaNorChannelEventListener channelListener;
    WellaNorChannelUsersEventListener channelUsersListener;
    WellaNorMessageEventListener messageListener;
    WellaNorUserEventListener userListener;

    /**
     * Fixed-size memory of the last processed events: items grows until it reaches capacity, then
     * lastIndex wraps and the oldest slots are overwritten in turn.
     */
    private final class EventBuffer<T> {
        /**
         * Evaluates to 5, so five events are remembered.
         */
        int capacity = Math.max(5, 1);
        LinkedList<T> items = new LinkedList<>();
        /**
         * -1 means nothing is stored yet; after the first add it points at the slot written last.
         */
        int lastIndex = -1;

        EventBuffer() {
        }
    }

    private EventManager() {
    }

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Message events are only parsed here; the message is fetched by MessageFetchTask, and the
     * listener is reached through MessageFetchCallback with the given event name.
     */
    private void postMessageEvent(String eventName, JsonObject data) {
        WellaNorMessage message = new Gson().fromJson(data, WellaNorMessage.class);
        new WellaNorClient.MessageFetchTask(WellaNorClient.getInstance(), message, new MessageFetchCallback(this, eventName)).execute();
    }

    /**
     * synchronized so that the duplicate check and the buffer update happen as one step when
     * events arrive from several threads.
     */
    final synchronized void processEvent(WellaNorEvent event) {
        // contains() uses WellaNorEvent equality, so only repeats within the last five events
        // are skipped.
        if (this.recentEvents.items.contains(event)) {
            Log.d("EventManager", "Event already processed: " + event.eventName);
        }
        else {
            Log.d("EventManager", "Processing event: " + event.eventName);
            // Remember the most recent events in a ring buffer so duplicates are skipped
            EventBuffer<WellaNorEvent> eventBuffer = this.recentEvents;
            if (eventBuffer.items.size() < eventBuffer.capacity) {
                eventBuffer.lastIndex++;
                eventBuffer.items.add(event);
            } else {
                // With capacity 5, the first five events fill slots 0 to 4. The sixth finds
                // lastIndex at 4, wraps it to 0 and overwrites slot 0; the seventh overwrites slot
                // 1, and so on.
                eventBuffer.lastIndex = eventBuffer.lastIndex == eventBuffer.capacity - 1 ? 0 : eventBuffer.lastIndex + 1;
                eventBuffer.items.set(eventBuffer.lastIndex, event);
            }
            // The event is recorded before parsing, so one whose parsing or dispatch throws below
            // is still skipped as a repeat if it arrives again.
            try {
                JsonObject data = new Gson().fromJson(event.data, JsonObject.class);
                if (event.eventName.equalsIgnoreCase("user:update")) {
                    WellaNorUser user = new Gson().fromJson(data, WellaNorUser.class);
                    if (user != null && this.userListener != null) {
                        WellaNorClient.runOnMainThread(new UserUpdateRunnable(this, event.eventName, user));
                    }
                } else if (event.eventName.equalsIgnoreCase("channel:join") || event.eventName.equalsIgnoreCase("channel:update") || event.eventName.equalsIgnoreCase("channel:leave") || event.eventName.equalsIgnoreCase("invite:create") || event.eventName.equalsIgnoreCase("request:create")) {
                    // channel:leave has no channel body to deserialize; ChannelEventRunnable
                    // builds a channel from the id in data instead.
                    WellaNorChannel channelObj = !"channel:leave".equals(event.eventName)
                            ? new GsonBuilder().registerTypeAdapter(WellaNorChannel.class, new WellaNorChannel.ChannelDeserializer()).create().fromJson(data, WellaNorChannel.class)
                            : null;
                    if (this.channelListener != null) {
                        WellaNorClient.runOnMainThread(new ChannelEventRunnable(this, event.eventName, channelObj, data));
                    }
                } else if (event.eventName.equalsIgnoreCase("channel:user:join") || event.eventName.equalsIgnoreCase("channel:user:leave") || event.eventName.equalsIgnoreCase("channel:user:invite") || event.eventName.equalsIgnoreCase("channel:user:request") || event.eventName.equalsIgnoreCase("channel:user:update")) {
                    // A missing channel_id field makes get() return null, and the call throws; the
                    // catch below logs it.
                    String channelId = data.get("channel_id").getAsString();
                    WellaNorChannelUser channelUser = new Gson().fromJson(data, WellaNorChannelUser.class);
                    WellaNorClient client = WellaNorClient.getInstance();
                    client.getUser(channelUser.id, new ChannelUserFetchCallback(this, client, channelId, channelUser, event.eventName));
                } else if (event.eventName.equalsIgnoreCase("message:update") || event.eventName.equalsIgnoreCase("message:create") || event.eventName.equalsIgnoreCase("message:delete") || event.eventName.equalsIgnoreCase("message:retry")) {
                    postMessageEvent(event.eventName, data);
                } else if (event.eventName.equals("send:message")) {
                    postMessageEvent("message:create", data);
                }
            } catch (Exception e) {
                Log.e("EventManager", "Error parsing event: " + event.eventName + " with data: " + event.data, e);
            }

        }
    }
}
