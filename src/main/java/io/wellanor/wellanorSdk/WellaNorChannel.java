/*
 * Models a chat channel: its JSON form, its Android Parcel form and the server operations that act
 * on it. ChannelDeserializer turns the flat JSON flags "type", "public" and "managed" into a trait
 * set, and "admin", "read", "write" and "invited" into a permission set. ChannelSerializer
 * flattens both sets back into the same keys. Instance methods pass this channel to the
 * WellaNorClient singleton, most offering a blocking form that throws WellaNorException and a
 * callback form. Before they reach the client, update arguments are filtered to the modifiable
 * keys and permission enums become wire strings. Two channels are equal when their ids match.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelInvitationCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelRequestCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelSubscriptionCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorCreateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorJoinChannelCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdatePermissionsCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WellaNorChannel extends WellaNorObject<WellaNorChannel> {

    /**
     * Keys accepted by isModifiableProperty; the update methods silently drop any key not in this
     * list before calling the client.
     */
    public static final String PROPERTY_HAS_NAME = "has_name";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_MANAGED = "managed";
    public static final String PROPERTY_PUBLIC = "public";

    /**
     * Wire values for "type": the deserializer only checks for broadcast, so any other value, or a
     * missing key, leaves the BROADCAST trait unset and the serializer then writes communication.
     */
    public static final String TYPE_COMMUNICATION = "communication";
    public static final String TYPE_BROADCAST = "broadcast";

    /**
     * Rebuilds channels through the private Parcel constructor, which must read values in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<WellaNorChannel> CREATOR = new Parcelable.Creator<WellaNorChannel>() {
        @Override
        public final WellaNorChannel createFromParcel(Parcel source) {
            return new WellaNorChannel(source);
        }

        @Override
        public final WellaNorChannel[] newArray(int size) {
            return new WellaNorChannel[size];
        }
    };

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("has_name")
    public boolean hasName;

    @SerializedName("image_url")
    public String imageUrl;

    /**
     * Kept as a plain field and read through isDirect, unlike public, managed and broadcast, which
     * live in the trait set.
     */
    @SerializedName("direct")
    private boolean direct;

    @SerializedName("subscribe")
    public boolean isSubscribed;

    /**
     * These sets are not mapped by a Gson name; they are filled from separate boolean JSON keys by
     * the deserializer and read back by the serializer and the is* query methods.
     */
    private EnumSet<WellaNorChannelTrait> mTraits;
    private EnumSet<WellaNorChannelPermission> mPermissions;

    /**
     * Writes every field plus one boolean per trait and permission, so the output can be read back
     * by ChannelDeserializer.
     */
    static final class ChannelSerializer implements JsonSerializer<WellaNorChannel> {

        @Override
        public final JsonElement serialize(WellaNorChannel src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("id", src.id);
            result.addProperty("name", src.name);
            result.addProperty("created_at", src.createdAt);
            result.addProperty("updated_at", src.updatedAt);
            result.addProperty("has_name", src.hasName);
            result.addProperty("direct", src.direct);
            result.addProperty("subscribe", src.isSubscribed);
            result.addProperty("image_url", src.imageUrl);
            // A channel with the BROADCAST trait is written as "broadcast", every other channel as
            // "communication", matching the only value the deserializer tests for.
            result.addProperty("type", src.isBroadcast() ? TYPE_BROADCAST : TYPE_COMMUNICATION);
            result.addProperty("public", src.isPublic());
            result.addProperty("managed", src.isManaged());
            result.addProperty("admin", src.isAdmin());
            result.addProperty("read", src.isReadPermitted());
            result.addProperty("write", src.isWritePermitted());
            // The JOIN permission goes out under the key "invited", the same key the deserializer
            // reads to set JOIN.
            result.addProperty("invited", src.mPermissions.contains(WellaNorChannelPermission.JOIN));
            return result;
        }
    }

    /**
     * Builds a channel from a JSON object, starting from empty trait and permission sets and
     * adding one entry per true flag.
     */
    static final class ChannelDeserializer implements JsonDeserializer<WellaNorChannel> {

        @Override
        public final WellaNorChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            WellaNorChannel channel = new WellaNorChannel();
            // id and name are read without a has check, so both keys must be present and hold
            // strings, or this step throws.
            channel.id = object.get("id").getAsString();
            channel.name = object.get("name").getAsString();
            // Starting from empty sets means the query methods see false for every flag the JSON
            // omits rather than failing on a null set.
            channel.mTraits = EnumSet.noneOf(WellaNorChannelTrait.class);
            channel.mPermissions = EnumSet.noneOf(WellaNorChannelPermission.class);

            if (object.has("created_at"))
                channel.createdAt = object.get("created_at").getAsString();
            if (object.has("updated_at"))
                channel.updatedAt = object.get("updated_at").getAsString();
            // has_name and image_url are also checked against JSON null and leave their defaults
            // (false, null) when null; the other optional keys are only tested for presence.
            if (object.has("has_name") && object.get("has_name") != JsonNull.INSTANCE)
                channel.hasName = object.get("has_name").getAsBoolean();
            if (object.has("direct"))
                channel.direct = object.get("direct").getAsBoolean();
            if (object.has("subscribe"))
                channel.isSubscribed = object.get("subscribe").getAsBoolean();
            if (object.has("image_url") && object.get("image_url") != JsonNull.INSTANCE)
                channel.imageUrl = object.get("image_url").getAsString();
            // Matching ignores case, so "Broadcast" and "BROADCAST" both add the BROADCAST trait;
            // any other string adds nothing.
            if (object.has("type") && object.get("type").getAsString().equalsIgnoreCase(TYPE_BROADCAST))
                channel.mTraits.add(WellaNorChannelTrait.BROADCAST);
            // Each flag adds its entry only when true; false or a missing key leaves the set
            // unchanged, so a flag can never remove an entry.
            if (object.has("public") && object.get("public").getAsBoolean())
                channel.mTraits.add(WellaNorChannelTrait.PUBLIC);
            if (object.has("managed") && object.get("managed").getAsBoolean())
                channel.mTraits.add(WellaNorChannelTrait.MANAGED);
            if (object.has("admin") && object.get("admin").getAsBoolean())
                channel.mPermissions.add(WellaNorChannelPermission.ADMIN);
            if (object.has("read") && object.get("read").getAsBoolean())
                channel.mPermissions.add(WellaNorChannelPermission.READ);
            if (object.has("write") && object.get("write").getAsBoolean())
                channel.mPermissions.add(WellaNorChannelPermission.WRITE);
            // "invited": true grants JOIN, which isJoinable reports.
            if (object.has("invited") && object.get("invited").getAsBoolean())
                channel.mPermissions.add(WellaNorChannelPermission.JOIN);
            return channel;
        }
    }

    /**
     * Builds a new Gson with the custom deserializer on each call. For example
     * {"id":"c1","name":"General","type":"broadcast","read":true} yields a channel with trait
     * BROADCAST and permission READ only.
     */
    public static WellaNorChannel FromJson(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class, new ChannelDeserializer()).create();
        return gson.fromJson(json, WellaNorChannel.class);
    }

    public static String ToJson(WellaNorChannel channel) {
        Gson gson = new GsonBuilder().registerTypeAdapter(WellaNorChannel.class, new ChannelSerializer()).create();
        return gson.toJson(channel);
    }

    /**
     * Leaves the trait and permission sets null; they are set by the deserializer, the Parcel
     * constructor or the copy constructor, and the trait and permission query methods rely on
     * them.
     */
    public WellaNorChannel() {

    }

    /**
     * Reads in the order writeToParcel writes: id, name, createdAt, updatedAt, hasName as an int
     * where 1 means true, imageUrl, direct the same way, then the two sets as Serializable
     * objects.
     */
    private WellaNorChannel(Parcel source) {
        this();
        this.id = source.readString();
        this.name = source.readString();
        this.createdAt = source.readString();
        this.updatedAt = source.readString();
        this.hasName = (source.readInt() == 1);
        this.imageUrl = source.readString();
        this.direct = (source.readInt() == 1);
        this.mTraits = (EnumSet<WellaNorChannelTrait>) source.readSerializable();
        this.mPermissions = (EnumSet<WellaNorChannelPermission>) source.readSerializable();
    }

    /**
     * Copies the id, name and flags, but the trait and permission sets are the same instances as
     * in the source, so adding to one channel's set changes the other too.
     */
    public WellaNorChannel(WellaNorChannel channel) {
        this.id = channel.id;
        this.name = channel.name;
        this.hasName = channel.hasName;
        this.imageUrl = channel.imageUrl;
        this.direct = channel.direct;
        this.mTraits = channel.mTraits;
        this.mPermissions = channel.mPermissions;
    }

    /**
     * Returns an empty map when the key is not modifiable; for example ("image_url", "x") gives {}
     * and ("name", "Team") gives {"name": "Team"}.
     */
    private static Map<String, Object> getPropertyMap(String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        if (isModifiableProperty(key))
            properties.put(key, value);
        return properties;
    }

    /**
     * Keeps only modifiable entries; for example {"name": "A", "direct": true} becomes {"name":
     * "A"}.
     */
    private static Map<String, Object> getPropertyMap(Map<String, Object> properties) {
        Map<String, Object> propertyMap = new HashMap<>();
        for (String property : properties.keySet()) {
            if (isModifiableProperty(property))
                propertyMap.put(property, properties.get(property));
        }
        return propertyMap;
    }

    /**
     * Turns one enum into its wire key; for example (WRITE, false) gives {"write": false}.
     */
    private static Map<String, Boolean> getPermissionMap(WellaNorChannelPermission key, boolean permitted) {
        Map<String, Boolean> permissions = new HashMap<>();
        permissions.put(mapPermissionToString(key), permitted);
        return permissions;
    }

    /**
     * Each enum key is converted through mapPermissionToString, and its Boolean value is kept as
     * given.
     */
    private static Map<String, Boolean> getPermissionMap(Map<WellaNorChannelPermission, Boolean> permissions) {
        Map<String, Boolean> propertyMap = new HashMap<>();
        for (WellaNorChannelPermission permission : permissions.keySet()) {
            propertyMap.put(mapPermissionToString(permission), permissions.get(permission));
        }
        return propertyMap;
    }

    /**
     * Uses constant.equals(property), so a null key returns false and is filtered out rather than
     * throwing.
     */
    private static boolean isModifiableProperty(String property) {
        return (PROPERTY_HAS_NAME.equals(property) ||
                PROPERTY_NAME.equals(property) ||
                PROPERTY_TYPE.equals(property) ||
                PROPERTY_MANAGED.equals(property) ||
                PROPERTY_PUBLIC.equals(property));
    }

    /**
     * ADMIN, READ and WRITE map to the same lowercase keys the serializer writes; any other
     * constant falls to default and returns null.
     */
    private static String mapPermissionToString(WellaNorChannelPermission permission) {
        switch (permission) {
            case ADMIN:
                return "admin";
            case READ:
                return "read";
            case WRITE:
                return "write";
            default:
                return null;
        }
    }

    /**
     * The trait queries read mTraits and the permission queries read mPermissions, both filled
     * from the JSON flags on deserialization.
     */
    public boolean isPublic() {
        return mTraits.contains(WellaNorChannelTrait.PUBLIC);
    }

    public boolean isDirect() { return direct; }

    public boolean isManaged() {
        return mTraits.contains(WellaNorChannelTrait.MANAGED);
    }

    public boolean isBroadcast() {
        return mTraits.contains(WellaNorChannelTrait.BROADCAST);
    }

    public boolean isAdmin() {
        return mPermissions.contains(WellaNorChannelPermission.ADMIN);
    }

    public boolean isReadPermitted() {
        return mPermissions.contains(WellaNorChannelPermission.READ);
    }

    public boolean isWritePermitted() {
        return mPermissions.contains(WellaNorChannelPermission.WRITE);
    }

    /**
     * Reports the JOIN permission, which comes from the JSON key "invited".
     */
    public boolean isJoinable() {
        return mPermissions.contains(WellaNorChannelPermission.JOIN);
    }

    /**
     * Unmodifiable keys are stripped before the client call, so an update with only such keys
     * passes an empty map.
     */
    @Override
    public WellaNorChannel update(String key, Object value) throws WellaNorException {
        return WellaNorClient.getInstance().updateChannel(this, getPropertyMap(key, value));
    }

    @Override
    public WellaNorChannel update(Map<String, Object> properties) throws WellaNorException {
        return WellaNorClient.getInstance().updateChannel(this, getPropertyMap(properties));
    }

    @Override
    public void update(String key, Object value, WellaNorUpdateCallback<WellaNorChannel> callback) {
        WellaNorClient.getInstance().updateChannel(this, getPropertyMap(key, value), callback);
    }

    @Override
    public void update(Map<String, Object> properties, WellaNorUpdateCallback<WellaNorChannel> callback) {
        WellaNorClient.getInstance().updateChannel(this, getPropertyMap(properties), callback);
    }

    /**
     * All four removeMeta overloads always throw an unchecked RuntimeException, not
     * WellaNorException, so callers catching only the declared type will not see it.
     */
    @Override
    public WellaNorChannel removeMeta(String key) throws WellaNorException {
        // The message text only gives the reason; no meta data is sent to the client.
        throw new RuntimeException("Meta is currently unsupported for channels.");
    }

    @Override
    public WellaNorChannel removeMeta(List<String> keys) throws WellaNorException {
        throw new RuntimeException("Meta is currently unsupported for channels.");
    }

    @Override
    public void removeMeta(String key, WellaNorUpdateCallback<WellaNorChannel> callback) {
        throw new RuntimeException("Meta is currently unsupported for channels.");
    }

    @Override
    public void removeMeta(List<String> keys, WellaNorUpdateCallback<WellaNorChannel> callback) {
        throw new RuntimeException("Meta is currently unsupported for channels.");
    }

    /**
     * Both forms hand this channel and the file to the client and return, or call back with, the
     * channel the client produces.
     */
    public WellaNorChannel updateImage(File file) throws WellaNorException {
        return WellaNorClient.getInstance().updateChannelImage(this, file);
    }

    public void updateImage(File file, WellaNorUpdateCallback<WellaNorChannel> callback) {
        WellaNorClient.getInstance().updateChannelImage(this, file, callback);
    }

    /**
     * The metaData overloads pass the map to the client as given, not filtered through
     * isModifiableProperty.
     */
    public WellaNorMessage postMessage(String message) throws WellaNorException {
        return WellaNorClient.getInstance().postMessageToChannel(message, this);
    }

    public WellaNorMessage postMessage(String message, Map<String, Object> metaData) throws WellaNorException {
        return WellaNorClient.getInstance().postMessageToChannel(message, metaData, this);
    }

    public void postMessage(String message, WellaNorCreateCallback<WellaNorMessage> callback) {
        WellaNorClient.getInstance().postMessageToChannel(message, this, callback);
    }

    public void postMessage(String message, Map<String, Object> metaData, WellaNorCreateCallback<WellaNorMessage> callback) {
        WellaNorClient.getInstance().postMessageToChannel(message, metaData, this, callback);
    }

    public WellaNorMessage postAttachment(File file) throws WellaNorException {
        return WellaNorClient.getInstance().postAttachmentToChannel(file, this);
    }

    public void postAttachment(File file, WellaNorCreateCallback<WellaNorMessage> callback) {
        WellaNorClient.getInstance().postAttachmentToChannel(file, this, callback);
    }

    /**
     * Messages page by an opaque cursor string, while attachments, invitations, requests and users
     * page by page number.
     */
    public PaginatedResponse<List<WellaNorMessage>> getMessages(String cursor, int pageSize) throws WellaNorException {
        return WellaNorClient.getInstance().getChannelMessages(this, cursor, pageSize);
    }

    public void getMessages(String cursor, int pageSize, WellaNorFetchCallback<PaginatedResponse<List<WellaNorMessage>>> callback) {
        WellaNorClient.getInstance().getChannelMessages(this, cursor, pageSize, callback);
    }

    public PaginatedResponse<List<WellaNorAttachment>> getAttachments(int page, int pageSize) throws WellaNorException {
        return WellaNorClient.getInstance().getChannelAttachments(page, pageSize, this);
    }

    public void getAttachments(int page, int pageSize, WellaNorFetchCallback<PaginatedResponse<List<WellaNorAttachment>>> callback) {
        WellaNorClient.getInstance().getChannelAttachments(page, pageSize, this, callback);
    }

    public PaginatedResponse<List<WellaNorChannelUser>> getInvitations(int page, int pageSize) throws WellaNorException {
        return WellaNorClient.getInstance().getChannelInvitations(this, page, pageSize);
    }

    public void getInvitations(int page, int pageSize, WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        WellaNorClient.getInstance().getChannelInvitations(this, page, pageSize, callback);
    }

    public PaginatedResponse<List<WellaNorChannelUser>> getRequests(int page, int pageSize) throws WellaNorException {
        return WellaNorClient.getInstance().getChannelRequests(this, page, pageSize);
    }

    public void getRequests(int page, int pageSize, WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        WellaNorClient.getInstance().getChannelRequests(this, page, pageSize, callback);
    }

    public PaginatedResponse<List<WellaNorChannelUser>> getUsers(int page, int pageSize) throws WellaNorException {
        return WellaNorClient.getInstance().getChannelUsers(this, page, pageSize);
    }

    public void getUsers(int page, int pageSize, WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannelUser>>> callback) {
        WellaNorClient.getInstance().getChannelUsers(this, page, pageSize, callback);
    }

    public void requestToJoin(WellaNorChannelRequestCallback callback) {
        WellaNorClient.getInstance().requestToJoinChannel(this, callback);
    }

    public WellaNorChannelUser requestToJoin() throws WellaNorException {
        return WellaNorClient.getInstance().requestToJoinChannel(this);
    }

    public void inviteUser(WellaNorUser user, WellaNorChannelInvitationCallback callback) {
        WellaNorClient.getInstance().inviteUserToChannel(user, this, callback);
    }

    public WellaNorChannelUser inviteUser(WellaNorUser user) throws WellaNorException {
        return WellaNorClient.getInstance().inviteUserToChannel(user, this);
    }

    public void inviteUsers(List<WellaNorUser> users, WellaNorChannelInvitationCallback callback) {
        WellaNorClient.getInstance().inviteUsersToChannel(users, this, callback);
    }

    public List<WellaNorChannelUser> inviteUsers(List<WellaNorUser> users) throws WellaNorException {
        return WellaNorClient.getInstance().inviteUsersToChannel(users, this);
    }

    public void declineInvitation(WellaNorRemoveCallback<WellaNorUser> callback) {
        WellaNorClient.getInstance().declineChannelInvitation(this, callback);
    }

    public void declineInvitation() throws WellaNorException {
        WellaNorClient.getInstance().declineChannelInvitation(this);
    }

    public void acceptUserRequest(WellaNorUser user, WellaNorChannelRequestCallback callback) {
        WellaNorClient.getInstance().acceptUserRequestForChannel(this, user, callback);
    }

    public WellaNorChannelUser acceptUserRequest(WellaNorUser user) throws WellaNorException {
        return WellaNorClient.getInstance().acceptUserRequestForChannel(this, user);
    }

    /**
     * The single-permission forms build a one-entry map, and the map forms convert each enum key
     * through getPermissionMap, before calling updatePermissions.
     */
    public void updateUserPermission(WellaNorUser user, WellaNorChannelPermission permission,
                                     boolean permitted, WellaNorUpdatePermissionsCallback callback) {
        WellaNorClient.getInstance().updatePermissions(user, this, getPermissionMap(permission, permitted), callback);
    }

    public void updateUserPermissions(WellaNorUser user, Map<WellaNorChannelPermission, Boolean> permissions,
                                      WellaNorUpdatePermissionsCallback callback) {
        WellaNorClient.getInstance().updatePermissions(user, this, getPermissionMap(permissions), callback);
    }

    public void removeUser(WellaNorUser user, WellaNorRemoveCallback<WellaNorUser> callback) {
        WellaNorClient.getInstance().removeUserFromChannel(user, this, callback);
    }

    public void updateUserPermission(WellaNorUser user, WellaNorChannelPermission permission,
                                     boolean permitted) throws WellaNorException {
        WellaNorClient.getInstance().updatePermissions(user, this, getPermissionMap(permission, permitted));
    }

    public void updateUserPermissions(WellaNorUser user, Map<WellaNorChannelPermission, Boolean> permissions) throws WellaNorException {
        WellaNorClient.getInstance().updatePermissions(user, this, getPermissionMap(permissions));
    }

    public void removeUser(WellaNorUser user) throws WellaNorException {
        WellaNorClient.getInstance().removeUserFromChannel(user, this);
    }

    /**
     * Leaving asks the client for the current user, then uses the same removal call as removeUser.
     */
    public void leave(WellaNorRemoveCallback<WellaNorUser> callback) {
        WellaNorUser currentUser = WellaNorClient.getInstance().getCurrentUser();
        WellaNorClient.getInstance().removeUserFromChannel(currentUser, this, callback);
    }

    public void leave() throws WellaNorException {
        WellaNorUser currentUser = WellaNorClient.getInstance().getCurrentUser();
        WellaNorClient.getInstance().removeUserFromChannel(currentUser, this);
    }

    public void join(WellaNorJoinChannelCallback callback) {
        WellaNorClient.getInstance().joinChannel(this, callback);
    }

    /**
     * Returns the channel the client gives back from the join, not this instance.
     */
    public WellaNorChannel join() throws WellaNorException {
        return WellaNorClient.getInstance().joinChannel(this);
    }

    @Override
    public void remove(WellaNorRemoveCallback<WellaNorChannel> callback) {
        WellaNorClient.getInstance().removeChannel(this, callback);
    }

    @Override
    public void remove() throws WellaNorException {
        WellaNorClient.getInstance().removeChannel(this);
    }

    /**
     * The blocking subscribe and unsubscribe calls return the channel from the client; the
     * isSubscribed field is only set from the JSON key "subscribe".
     */
    public WellaNorChannel subscribe() throws WellaNorException {
        return WellaNorClient.getInstance().subscribeToChannelEvents(this);
    }

    public void subscribe(WellaNorChannelSubscriptionCallback callback) {
        WellaNorClient.getInstance().subscribeToChannelEvents(this, callback);
    }

    public WellaNorChannel unsubscribe() throws WellaNorException {
        return WellaNorClient.getInstance().unsubscribeFromChannelEvents(this);
    }

    public void unsubscribe(WellaNorChannelSubscriptionCallback callback) {
        WellaNorClient.getInstance().unsubscribeFromChannelEvents(this, callback);
    }

    /**
     * Only the id is compared, so two instances with the same id but different names or flags are
     * equal; hashCode also uses only the id, which keeps the two consistent for hash collections.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof WellaNorChannel))
            return false;

        WellaNorChannel channel = (WellaNorChannel) object;
        return this.id.equals(channel.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is a contract with the Parcel constructor: changing, adding or removing a
        // write without the matching read shifts every value after it.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        // Booleans are stored as 1 or 0 because the constructor tests readInt() == 1.
        dest.writeInt(this.hasName ? 1 : 0);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.direct ? 1 : 0);
        dest.writeSerializable(this.mTraits);
        dest.writeSerializable(this.mPermissions);
    }

    /**
     * Set from the JSON keys "public", "managed" and a "type" of broadcast.
     */
    public enum WellaNorChannelTrait {
        PUBLIC,
        MANAGED,
        BROADCAST
    }

    /**
     * Set from the JSON keys "admin", "read", "write" and "invited", in that order.
     */
    public enum WellaNorChannelPermission {
        ADMIN,
        READ,
        WRITE,
        JOIN
    }
}
