/*
 * Models a user mapped from server JSON by Gson and passed between Android components as a
 * Parcelable. Reads and writes go through the WellaNorClient singleton. update filters changes
 * through getPropertyMap, so only name, email, the password fields and a data Map are sent.
 * removeMeta, updateAvatar and fetchUserData pass this user, or its id, to the client. Equality
 * and hashing use only the id, ignoring case. Most operations come in a blocking form that throws
 * WellaNorException and a form that reports through a callback.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WellaNorUser extends WellaNorObject<WellaNorUser> {
  /**
   * These are the keys update accepts. data must map to a Map, and every other key must pass
   * isModifiableProperty.
   */
  public static final String PROPERTY_NAME = "name";
  public static final String PROPERTY_EMAIL = "email";
  public static final String PROPERTY_PASSWORD = "password";
  public static final String PROPERTY_PASSWORD_CONFIRMATION = "password_confirmation";
  public static final String PROPERTY_CURRENT_PASSWORD = "current_password";
  public static final String PROPERTY_DATA = "data";

  /**
   * Compared ignoring case in equals and hashCode, and used to fetch this user again.
   */
  @SerializedName("id")
  public String id;

  @SerializedName("pending")
  public boolean isPending;


  @SerializedName("name")
  public String name;



  @SerializedName("email")
  public String email;


  @SerializedName("external_id")
  public String externalId;

  @SerializedName("avatar_url")
  public String avatarUrl;

  /**
   * Filled from the app_admin alias that the mutations give the server's admin field.
   */
  @SerializedName("app_admin")
  public boolean isTeamAdmin;

  @SerializedName("data")
  public WellaNorUserData data;

  /**
   * Android recreates users from a Parcel through the protected constructor below.
   */
  public static final Parcelable.Creator<WellaNorUser> CREATOR = new Parcelable.Creator<WellaNorUser>() {
    @Override
    public WellaNorUser createFromParcel(Parcel in) {
      return new WellaNorUser(in);
    }

    @Override
    public WellaNorUser[] newArray(int size) {
      return new WellaNorUser[size];
    }
  };

  public WellaNorUser() { }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so a change to one side must be
   * made to the other.
   */
  protected WellaNorUser(Parcel in) {
    this();

    id = in.readString();
    // Booleans travel as ints, 1 for true and 0 for false. Any positive value reads as true.
    isPending = in.readInt() > 0;
    isTeamAdmin = in.readInt() > 0;
    name = in.readString();
    email = in.readString();
    avatarUrl = in.readString();

    // readMap fills an existing map, so one must be there to read into
    data = new WellaNorUserData();
    in.readMap(data, WellaNorUserData.class.getClassLoader());
  }

  /**
   * Copies scalar fields; data is copied into a new map, so edits through one user do not show in
   * the other.
   */
  public WellaNorUser(WellaNorUser other) {
    this.id = other.id;
    this.isPending = other.isPending;
    this.externalId = other.externalId;
    this.isTeamAdmin = other.isTeamAdmin;
    this.name = other.name;
    this.email = other.email;
    this.avatarUrl = other.avatarUrl;
    this.data = other.data != null ? new WellaNorUserData() : null;
    if (this.data != null) {
      // putAll copies entries only, so values held inside data, such as nested maps, stay shared
      // between the two users.
      this.data.putAll(other.data);
    }
  }

  /**
   * Builds the change set for one key. data is kept only when its value is a Map, and other keys
   * only when modifiable. Anything else gives an empty map. For example, ("name", "Ann") gives
   * {name=Ann}, while ("data", "x") or ("avatar_url", u) gives {}.
   */
  private Map<String, Object> getPropertyMap(String key, Object value) {
    Map<String, Object> map = new HashMap<>();

    if (PROPERTY_DATA.equals(key)) {
      if (value instanceof Map) {
        map.put(PROPERTY_DATA, value);
      }
    } else if (this.isModifiableProperty(key)) {
      map.put(key, value);
    }

    return map;
  }

  private Map<String, Object> getPropertyMap(Map<String, Object> updates) {
    Map<String, Object> map = new HashMap<>();

    // data is handled here because isModifiableProperty rejects it, so the loop below never adds
    // or overwrites it. For example, {name=Ann, data="x", pending=true} reduces to {name=Ann}.
    if (updates.containsKey(PROPERTY_DATA)) {
      Object data = updates.get(PROPERTY_DATA);
      if (data instanceof Map) {
        map.put(PROPERTY_DATA, data);
      }
    }

    for (String key : updates.keySet()) {
      if (this.isModifiableProperty(key)) {
        map.put(key, updates.get(key));
      }
    }

    return map;
  }

  /**
   * data and read-only keys such as id, avatar_url and pending are absent here, so getPropertyMap
   * drops them.
   */
  private boolean isModifiableProperty(final String key) {
    return PROPERTY_NAME.equals(key)
        || PROPERTY_EMAIL.equals(key)
        || PROPERTY_PASSWORD.equals(key)
        || PROPERTY_PASSWORD_CONFIRMATION.equals(key)
        || PROPERTY_CURRENT_PASSWORD.equals(key);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object otherUser) {
    if (otherUser == null || !(otherUser instanceof WellaNorUser)) {
      return false;
    }

    // Only ids are compared, ignoring case. Every other field is ignored.
    return id.equalsIgnoreCase(((WellaNorUser) otherUser).id);
  }

  public WellaNorUserData fetchUserData() throws WellaNorException {
    // Fetches the user again by id and returns the new copy's data. This object's own data field
    // is not updated.
    return WellaNorClient.getInstance().getUser(id).data;
  }

  public void fetchUserData(final WellaNorFetchCallback<WellaNorUserData> callback) {
    // On failure the callback gets null data together with the exception. On success it gets the
    // fetched user's data.
    WellaNorClient.getInstance().getUser(id, new WellaNorFetchCallback<WellaNorUser>() {
      @Override
      public void onFetchComplete(WellaNorUser user, WellaNorException exception) {
        if (exception == null) {
          callback.onFetchComplete(user.data, null);
        } else {
          callback.onFetchComplete(null, exception);
        }
      }
    });
  }

  @Override
  public int hashCode() {
    // Each character goes through upper case and then lower case, so ids that are equal under
    // equalsIgnoreCase hash alike. For example, "Ab" and "aB" both give 31*97+98 = 3105.
    int h = 0;
    for (int k = 0; k < id.length(); k++) {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(k)));
    }
    return h;
  }

  @Override
  public void remove() throws WellaNorException {
    // Thrown as an unchecked exception, so callers catching only WellaNorException will not
    // catch it.
    throw new RuntimeException("Removal is currently unsupported for users.");
  }

  @Override
  public void remove(final WellaNorRemoveCallback<WellaNorUser> callback) {
    // The callback form throws the same unchecked exception instead of calling the callback.
    throw new RuntimeException("Removal is currently unsupported for users.");
  }

  @Override
  public WellaNorUser removeMeta(String key) throws WellaNorException {
    // Delegates to the client, which returns the user after the key is removed.
    return WellaNorClient.getInstance().removeUserMeta(this, key);
  }

  @Override
  public WellaNorUser removeMeta(List<String> keys) throws WellaNorException {
    return WellaNorClient.getInstance().removeUserMeta(this, keys);
  }

  @Override
  public void removeMeta(String key, WellaNorUpdateCallback<WellaNorUser> callback) {
    WellaNorClient.getInstance().removeUserMeta(this, key, callback);
  }

  @Override
  public void removeMeta(List<String> keys, WellaNorUpdateCallback<WellaNorUser> callback) {
    WellaNorClient.getInstance().removeUserMeta(this, keys, callback);
  }

  @Override
  public WellaNorUser update(String key, Object value) throws WellaNorException {
    // Keys filtered out by getPropertyMap are dropped silently. The client is still called with
    // whatever remains, which may be an empty map.
    return WellaNorClient.getInstance().updateUser(this, this.getPropertyMap(key, value));
  }

  @Override
  public WellaNorUser update(Map<String, Object> updates) throws WellaNorException {
    return WellaNorClient.getInstance().updateUser(this, this.getPropertyMap(updates));

  }

  @Override
  public void update(String key, Object value, WellaNorUpdateCallback<WellaNorUser> callback) {
    WellaNorClient.getInstance().updateUser(this, this.getPropertyMap(key, value), callback);
  }

  @Override
  public void update(Map<String, Object> updates, WellaNorUpdateCallback<WellaNorUser> callback) {
    WellaNorClient.getInstance().updateUser(this, this.getPropertyMap(updates), callback);
  }

  public WellaNorUser updateAvatar(File file) throws WellaNorException {
    // Uploads the file through the client and returns the updated user.
    return WellaNorClient.getInstance().updateUserAvatar(this, file);
  }

  public void updateAvatar(File file, WellaNorUpdateCallback<WellaNorUser> callback) {
    WellaNorClient.getInstance().updateUserAvatar(this, file, callback);
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(id);
    parcel.writeInt(isPending ? 1 : 0);
    parcel.writeInt(isTeamAdmin ? 1 : 0);
    parcel.writeString(name);
    parcel.writeString(email);
    parcel.writeString(avatarUrl);

    // data is written last, after the scalar fields, matching the constructor's final readMap.
    parcel.writeMap(data);
  }
}
