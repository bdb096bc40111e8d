/*
 * Represents a server attachment whose fields Gson fills from snake_case JSON. Instances travel
 * between Android components as a Parcelable, which writes and reads the fields in one fixed
 * order. Download URLs come from the shared WellaNorClient singleton's server URL and a freshly
 * created user token. Identity is the id alone. Every update, meta-removal and remove override
 * inherited from WellaNorObject throws instead of contacting the server.
 */
package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRemoveCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorUpdateCallback;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class WellaNorAttachment extends WellaNorObject<WellaNorAttachment>  {
    @SerializedName("id") public String id;
    @SerializedName("filename") public String name;
    @SerializedName("content_type") public String contentType;
    @SerializedName("size") public long size;
    @SerializedName("thumbnail_url") public String thumbnailUrl;
    @SerializedName("created_at") public String createdAt;
    @SerializedName("user") public WellaNorUser user;

    public WellaNorAttachment() {

    }

    /**
     * Joins the configured server URL, "attachments/", the id and a "?token=" query. No separator
     * is inserted before "attachments/", so the server URL must already end with a slash. Example:
     * server "<base>/" and id "a1" give "<base>/attachments/a1?token=<token>". A new raw user
     * token is requested on each call.
     */
    public static String GenerateAttachmentDownloadUrl(String attachmentId) {

        WellaNorClient client = WellaNorClient.getInstance();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(client.getConfiguration().getServerUrl());

        urlBuilder.append("attachments/").append(attachmentId);

        urlBuilder.append("?token=").append(client.getRequestManager().createRawUserToken());

        return urlBuilder.toString();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
     * be mirrored on the other, or later fields are read from the wrong positions.
     */
    private WellaNorAttachment(Parcel in) {
        this();

        id = in.readString();
        name = in.readString();
        contentType = in.readString();
        size = in.readLong();
        thumbnailUrl = in.readString();
        createdAt = in.readString();
        // The WellaNorUser class loader lets Android rebuild the nested user; a user written as
        // null comes back as null.
        user = in.readParcelable(WellaNorUser.class.getClassLoader());
    }

    /**
     * Delegates with this instance's id, so the URL, including its token, is rebuilt on every
     * call.
     */
    public String getAttachmentDownloadUrl() {

        return GenerateAttachmentDownloadUrl(id);
    }

    @Override
    public boolean equals(Object that) {

        // Two attachments are equal when their ids match, whatever their other fields hold. This
        // requires this.id to be non-null.
        if (that != null && that instanceof WellaNorAttachment) {

            return this.id.equals(((WellaNorAttachment) that).id);
        }

        return false;
    }

    @Override
    public int hashCode() {

        // Hashes the id only, matching equals so equal attachments land in the same hash bucket.
        return this.id.hashCode();
    }

    /**
     * These overrides throw an unchecked RuntimeException rather than the declared
     * WellaNorException. Callbacks are never called.
     */
    @Override
    public WellaNorAttachment update(Map<String, Object> updates) throws WellaNorException {
        throw new RuntimeException("Updates are currently unsupported for attachments.");
    }

    @Override
    public void update(Map<String, Object> updates, WellaNorUpdateCallback<WellaNorAttachment> callback) {
        throw new RuntimeException("Updates are currently unsupported for attachments.");
    }

    @Override
    public void update(String path, Object update, WellaNorUpdateCallback<WellaNorAttachment> callback) {
        throw new RuntimeException("Updates are currently unsupported for attachments.");
    }

    @Override
    public WellaNorAttachment update(String path, Object update) throws WellaNorException {
        throw new RuntimeException("Updates are currently unsupported for attachments.");
    }

    @Override
    public void removeMeta(List<String> keys, WellaNorUpdateCallback<WellaNorAttachment> callback) {
        throw new RuntimeException("Meta data is currently unsupported for attachments.");
    }

    @Override
    public WellaNorAttachment removeMeta(List<String> keys) throws WellaNorException {
        throw new RuntimeException("Meta data is currently unsupported for attachments.");
    }

    @Override
    public void removeMeta(String key, WellaNorUpdateCallback<WellaNorAttachment> callback) {
        throw new RuntimeException("Meta data is currently unsupported for attachments.");
    }

    @Override
    public WellaNorAttachment removeMeta(String key) throws WellaNorException {
        throw new RuntimeException("Meta data is currently unsupported for attachments.");
    }

    @Override
    public void remove(WellaNorRemoveCallback<WellaNorAttachment> callback) {
        throw new RuntimeException("Removal is currently unsupported for attachments.");
    }

    @Override
    public void remove() throws WellaNorException {
        throw new RuntimeException("Removal is currently unsupported for attachments.");
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order matters: id, name, contentType, size, thumbnailUrl, createdAt, then user, matching
        // the Parcel constructor.
        out.writeString(id);
        out.writeString(name);
        out.writeString(contentType);
        out.writeLong(size);
        out.writeString(thumbnailUrl);
        out.writeString(createdAt);
        out.writeParcelable(user, flags);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<WellaNorAttachment> CREATOR = new Parcelable.Creator<WellaNorAttachment>() {
        @Override
        public WellaNorAttachment createFromParcel(Parcel in) {
            return new WellaNorAttachment(in);
        }

        @Override
        public WellaNorAttachment[] newArray(int size) {
            return new WellaNorAttachment[size];
        }
    };
}
