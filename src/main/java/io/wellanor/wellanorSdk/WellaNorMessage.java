package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Container for all messages passed to / received from wellanor server. */
public class WellaNorMessage extends WellaNorObject<WellaNorMessage> {
	/** Identifier of the message. */
	@SerializedName("id")
	public String id;
	/** Channel of the message. */
	public WellaNorChannel channel;
	/** Identifier of the channel. */
	@SerializedName("channel_id")
	public String channelId;
	/** Who has sent this message. */
	@SerializedName("user")
	public WellaNorUser user;
	/** Type of the message. Can be one of types mentioned in constants. */
	@SerializedName("type")
	public String type;
	/** Message payload. */
	@SerializedName("data")
	public WellaNorMessageData data;
	/** Duration of voice message. */
	@SerializedName("duration")
	public float duration;
	/** Creation time of the message. */
	@SerializedName("created_at")
	public String createdAt;
	/** Last time when this message was updated. */
	@SerializedName("updated_at")
	public String updatedAt;
	/** Whether the message has been completed. */
	@SerializedName("completed")
	public boolean completed;

	/** Non-voice message with binary attachment. */
	public final static String TYPE_ATTACHMENT = "attachment";

	/** Simple text message. */
	public final static String TYPE_TEXT = "text";

	/** Message that contains voice recording. @see duration */
	public final static String TYPE_VOICE = "voice";

	/** Key where message text is held. */
	public final static String PROPERTY_TEXT = "text";

	/** Key where message data is held. */
	public final static String PROPERTY_DATA = "data";

	/** Length of the message voice. Supported only by voice messages. */
	public final static String PROPERTY_DURATION = "duration";

	/**
	 * Construct message with default values.
	 */
	public WellaNorMessage() {
		this.data = new WellaNorMessageData();
		this.duration = 0.0F;
		this.completed = false;
	}

	/**
	 * Constructs the message by using another message as
	 * source of data. Certainly, identifiers still remain the same,
	 * because it's basically a clone.
	 *
	 * @param message Message to copy the data from.
	 */
	public WellaNorMessage(WellaNorMessage message) {
		this.id = message.id;
		this.channelId = message.channelId;
		this.type = message.type;
		this.duration = message.duration;
		this.createdAt = message.createdAt;
		this.updatedAt = message.updatedAt;
		this.completed = message.completed;
		// Channel and user are copied through their own copy constructors. A null stays null.
		this.channel = message.channel != null ? new WellaNorChannel(message.channel) : null;
		this.user = message.user != null ? new WellaNorUser(message.user) : null;
		// data is copied into a new map, so changes to its entries through one message do not
		// show in the other. A null stays null.
		this.data = message.data != null ? new WellaNorMessageData() : null;
		if (this.data != null) {
			this.data.putAll(message.data);
		}
	}

	/**
	 * Deserializes the message from a parcel.
	 *
	 * @param parcel Parcel to read from.
	 */
	private WellaNorMessage(Parcel parcel) {
		// this() supplies a fresh data map for readMap to fill. Field order must mirror
		// writeToParcel.
		this();
		this.id = parcel.readString();
		this.channelId = parcel.readString();
		this.type = parcel.readString();
		this.duration = parcel.readFloat();
		this.createdAt = parcel.readString();
		this.updatedAt = parcel.readString();
		this.completed = parcel.readInt() == 1;
		parcel.readMap(this.data, WellaNorMessageData.class.getClassLoader());
		this.user = parcel.readParcelable(WellaNorUser.class.getClassLoader());
		this.channel = parcel.readParcelable(WellaNorChannel.class.getClassLoader());
	}

	/** Parcelable creator for message. */
	public static final Parcelable.Creator<WellaNorMessage> CREATOR = new Parcelable.Creator<WellaNorMessage>() {
		@Override
		public WellaNorMessage createFromParcel(Parcel in) {
			return new WellaNorMessage(in);
		}

		@Override
		public WellaNorMessage[] newArray(int size) {
			return new WellaNorMessage[size];
		}
	};

	/**
	 * Parses message from json.
	 * @param json Message json to parse.
	 * @return Message parsed from json or null on error.
	 */
	static WellaNorMessage fromJson(String json) {
		try {
			// Any parse failure, including malformed JSON, yields null instead of an exception.
			return new Gson().fromJson(json, WellaNorMessage.class);
		} catch (Exception e) {
			// Invalid json.
			return null;
		}
	}

	/**
	 * Tries to generate a meta message update call for backward compatibility.
	 * @param key Key to update.
	 * @param value Value of the specific meta entity.
	 * @return Prepared key-value object for updating.
	 */
	private Map<String, Object> getPropertyMap(String key, Object value) {
		Map<String, Object> map = new HashMap<>();
		// Maps one key to an update body. "data" is accepted only as a Map, and "text" only as a
		// String nested into data: update("text", "hi") gives {"data": {"text": "hi"}}. Any other
		// key or value type yields an empty map.
		if (PROPERTY_DATA.equals(key)) {
			if (value instanceof Map) {
				map.put(PROPERTY_DATA, value);
			}
		}
		else if (PROPERTY_TEXT.equals(key)) {
			if (value instanceof String) {
				if (!map.containsKey(PROPERTY_DATA)) {
					map.put(PROPERTY_DATA, new HashMap<String, String>());
				}
				((Map)map.get(PROPERTY_DATA)).put(PROPERTY_TEXT, value);
			}
		}
		else if (this.isModifiableProperty(key)){
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Tries to generate a batch meta message update call for backward compatibility.
	 * @param keyValueMap Key-value pair to construct the update request.
	 * @return Merged and prepared key-value object for updating multiple entities.
	 */
	private Map<String, Object> getPropertyMap(Map<String, Object> keyValueMap) {
		Map<String, Object> map = new HashMap<>();
		// Follows the same rules for several keys. When both "data" and "text" are present, the
		// text is put into the supplied data map object itself.
		if (keyValueMap.containsKey(PROPERTY_DATA)) {
			Object value = keyValueMap.get(PROPERTY_DATA);
			if (value instanceof Map) {
				map.put(PROPERTY_DATA, value);
			}
		}
		if (keyValueMap.containsKey(PROPERTY_TEXT)) {
			Object value = keyValueMap.get(PROPERTY_TEXT);
			if (value instanceof String) {
				if (!map.containsKey(PROPERTY_DATA)) {
					map.put(PROPERTY_DATA, new HashMap<String, String>());
				}
				((Map)map.get(PROPERTY_DATA)).put(PROPERTY_TEXT, value);
			}
		}
		// Only modifiable keys are copied here. data and text were handled above.
		for (String key : keyValueMap.keySet()) {
			if (this.isModifiableProperty(key)) {
				map.put(key, keyValueMap.get(key));
			}
		}
		return map;
	}

	/**
	 * Whether this property can be updated.
	 * @param key Key to test.
	 * @return True if this message property can be modified.
	 */
	private boolean isModifiableProperty(String key) {
		// Only duration on a voice message is modifiable. Example: update("duration", 3.5f) gives
		// {"duration": 3.5} on a voice message and an empty map on a text message.
		return PROPERTY_DURATION.equals(key) && TYPE_VOICE.equals(this.type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof WellaNorMessage)) {
			return false;
		}
		WellaNorMessage message = (WellaNorMessage)o;
		// Identity is the id alone. Both equals and hashCode need a non-null id on this message.
		return this.id.equals(message.id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public void remove() throws WellaNorException {
		WellaNorClient.getInstance().removeMessage(this);
	}

	@Override
	public void remove(WellaNorRemoveCallback<WellaNorMessage> removeCallback) {
		WellaNorClient.getInstance().removeMessage(this, removeCallback);
	}

	@Override
	public WellaNorMessage removeMeta(String metaEntity) throws WellaNorException {
		// A single entry is wrapped in a one-element list for the list-based client call.
		List<String> metaEntities = new ArrayList<>();
		metaEntities.add(metaEntity);
		return WellaNorClient.getInstance().removeMessageMeta(this, metaEntities);
	}

	@Override
	public WellaNorMessage removeMeta(List<String> metaEntities) throws WellaNorException {
		return WellaNorClient.getInstance().removeMessageMeta(this, metaEntities);
	}

	@Override
	public void removeMeta(String metaEntity, WellaNorUpdateCallback<WellaNorMessage> updateCallback) {
		List<String> metaEntities = new ArrayList<>();
		metaEntities.add(metaEntity);
		WellaNorClient.getInstance().removeMessageMeta(this, metaEntities, updateCallback);
	}

	@Override
	public void removeMeta(List<String> metaEntities, WellaNorUpdateCallback<WellaNorMessage> updateCallback) {
		WellaNorClient.getInstance().removeMessageMeta(this, metaEntities, updateCallback);
	}

	@Override
	public WellaNorMessage update(String metaEntity, Object value) throws WellaNorException {
		// The key is translated first. An unsupported key or value type sends an empty update map.
		return WellaNorClient.getInstance().updateMessage(this, this.getPropertyMap(metaEntity, value));
	}

	@Override
	public WellaNorMessage update(Map<String, Object> updatedValues) throws WellaNorException {
		return WellaNorClient.getInstance().updateMessage(this, this.getPropertyMap(updatedValues));
	}

	@Override
	public void update(String metaEntity, Object value, WellaNorUpdateCallback<WellaNorMessage> updateCallback) {
		WellaNorClient.getInstance().updateMessage(this, this.getPropertyMap(metaEntity, value), updateCallback);
	}

	@Override
	public void update(Map<String, Object> updatedValues, WellaNorUpdateCallback<WellaNorMessage> updateCallback) {
		WellaNorClient.getInstance().updateMessage(this, this.getPropertyMap(updatedValues), updateCallback);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.channelId);
		dest.writeString(type);
		dest.writeFloat(this.duration);
		dest.writeString(this.createdAt);
		dest.writeString(this.updatedAt);
		dest.writeInt(this.completed ? 1 : 0);
		// Every value in data must be a type Parcel can write. Parcel throws a RuntimeException
		// for other values.
		dest.writeMap(this.data);
		dest.writeParcelable(this.user, flags);
		dest.writeParcelable(this.channel, flags);
	}
}
