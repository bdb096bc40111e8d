package io.wellanor.wellanorSdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** Describes a single event that has flown through the firehose. */
public class WellaNorEvent {
	/** Name of the event. */
	String eventName;

	/** Additional information included in the event. */
	String data;

	/** Key used for comparing events. */
	private int key;

	/**
	 * Creates the event from this data.
	 *
	 * @param eventName Name of the event.
	 * @param data Additional information related to the event.
	 */
	WellaNorEvent(String eventName, String data) {
		this.eventName = eventName;
		this.data = data;

		// Message create/update events get a content key built from name, message id and
		// updatedAt. The same message version received twice therefore compares equal, and a newer
		// updatedAt does not. Data that cannot be read as a message throws here, and the parse
		// methods turn that into null.
		if ("message:create".equals(this.eventName) || "message:update".equals(this.eventName)) {
			Gson gson = new Gson();
			WellaNorMessage message = gson.fromJson(this.data, WellaNorMessage.class);
			this.key = (this.eventName + message.id + message.updatedAt).hashCode();
		}
		else {
			// Other events take the inherited identity hash, so separately built instances
			// generally compare unequal.
			this.key = hashCode();
		}
	}

	/**
	 * Parses the incoming firehose event raw data.
	 *
	 * @param json Raw data received from the push server.
	 * @return Extracted event structure.
	 */
	public static WellaNorEvent parse(String json) {
		try {
			Gson gson = new Gson();
			JsonObject jsonData = gson.fromJson(json, JsonObject.class);
			String eventType = jsonData.get("event").getAsString();
			// Data is kept as JSON text. A missing "event" or "data" field throws, and the event
			// parses as null.
			String eventData = jsonData.get("data").toString();
			return new WellaNorEvent(eventType, eventData);
		} catch (Exception e) {
			return null;
		}
	}

	/** Parses an event with the given name. If the string is a whole event, only its data is used.
	 * @param eventName Name of the event extracted from event header.
	 * @param json Raw string received from the push server.
	 * @return Extracted event structure.
	 */
	public static WellaNorEvent parseWithEventName(String eventName, String json) {
		try {
			final Gson gson = new Gson();
			final JsonObject jsonData = gson.fromJson(json, JsonObject.class);
			// When a whole envelope is passed, only its data is kept. The header name wins over
			// the envelope's "event" field.
			if (jsonData.has("event")) {
				return new WellaNorEvent(eventName, jsonData.get("data").toString());
			}
			return new WellaNorEvent(eventName, json);
		}
		catch (Exception error) {
			return null;
		}
	}

	/**
	 * Parses the incoming firehose event raw data without forcing structure.
	 * Event could have been declared without any additional data.
	 *
	 * @param json Raw data received from the push server.
	 * @return Extracted event structure.
	 */
	public static WellaNorEvent parseOptionalData(String json) {
		try {
			Gson gson = new Gson();
			JsonObject jsonData = gson.fromJson(json, JsonObject.class);
			String eventType = jsonData.get("event").getAsString();
			// Without "data" the event still parses with null data. Message events are the
			// exception: their key computation then fails and the result is null.
			String eventData = jsonData.has("data") ? jsonData.get("data").toString() : null;
			return new WellaNorEvent(eventType, eventData);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof WellaNorEvent)) {
			return false;
		}
		WellaNorEvent event = (WellaNorEvent)o;
		// Equality compares only the keys computed at construction.
		return event.key == this.key;
	}
}
