package io.wellanor.wellanorSdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** Used for describing a WellaNor user who is a member of a specific channel. */
public class WellaNorChannelUser extends WellaNorUser {
    /** Whether this user is a channel administrator. */
    @SerializedName("admin")
    public boolean isAdmin;

    /** Whether this user can send messages to the channel. */
    @SerializedName("write")
    public boolean hasWritePermission;

    /** Whether this user can read messages of the channel. */
    @SerializedName("read")
    public boolean hasReadPermission;

    /** Whether this user has been invited to the channel. */
    @SerializedName("invited")
    public boolean isInvited;

    /** Whether this user has requested to join the channel. */
    @SerializedName("requested")
    public boolean didRequestToJoin;

    /** Whether this user is currently subscribed for the channel's new messages. */
    @SerializedName("subscribe")
    public boolean isSubscribed;

    /** Parcelable creator for channel user. */
    public static final Parcelable.Creator<WellaNorChannelUser> CREATOR = new Parcelable.Creator<WellaNorChannelUser>() {
        @Override
        public WellaNorChannelUser createFromParcel(Parcel in) {
            return new WellaNorChannelUser(in);
        }

        @Override
        public WellaNorChannelUser[] newArray(int size) {
            return new WellaNorChannelUser[size];
        }
    };

    /**
     * Constructs this channel user from a parcel.
     * @param in Parcel to read the state from.
     */
    private WellaNorChannelUser(Parcel in) {
        // Read order must mirror writeToParcel exactly: parent fields first through super(in),
        // then the six flags in the same sequence. Any stored value other than 1 reads as false.
        super(in);
        this.isAdmin = in.readInt() == 1;
        this.hasReadPermission = in.readInt() == 1;
        this.hasWritePermission = in.readInt() == 1;
        this.isInvited = in.readInt() == 1;
        this.didRequestToJoin = in.readInt() == 1;
        this.isSubscribed = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent state is written first because the parcel constructor calls super(in) before it
        // reads the flags.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.isAdmin ? 1 : 0);
        dest.writeInt(this.hasReadPermission ? 1 : 0);
        dest.writeInt(this.hasWritePermission ? 1 : 0);
        dest.writeInt(this.isInvited ? 1 : 0);
        dest.writeInt(this.didRequestToJoin ? 1 : 0);
        dest.writeInt(this.isSubscribed ? 1 : 0);
    }

    /**
     * Fills the channel user object with non-channel-specific values from the given WellaNorUser.
     * @param user User value for filling.
     */
    void fulfillWithUser(WellaNorUser user) {
        // Copies only the fields shared with a plain user, by reference. The channel-specific
        // flags keep their current values.
        this.id = user.id;
        this.externalId = user.externalId;
        this.name = user.name;
        this.email = user.email;
        this.avatarUrl = user.avatarUrl;
        this.data = user.data;
        this.isTeamAdmin = user.isTeamAdmin;
    }
}
