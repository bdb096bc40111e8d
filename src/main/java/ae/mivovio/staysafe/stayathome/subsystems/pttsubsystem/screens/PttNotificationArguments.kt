/*
 * Parcelable holder for three strings: kind, channel name and channel id. It round-trips them
 * through a Parcel and reports whether enough is set to act on.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import android.os.Parcel
import android.os.Parcelable

class PttNotificationArguments(
    var kind: String = "",
    var channelName: String = "",
    var channelId: String = ""
) : Parcelable {

    /**
     * The read order kind, channelId, channelName must match writeToParcel, not the constructor
     * parameter order. A null string in the parcel becomes "".
     */
    constructor(parcel: Parcel) : this() {
        kind = parcel.readString() ?: ""
        channelId = parcel.readString() ?: ""
        channelName = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(kind)
        parcel.writeString(channelId)
        parcel.writeString(channelName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True only when both kind and channelId contain non-whitespace. channelName is not checked,
     * so kind "x" with channelId " " is invalid.
     */
    val isValid
        get() = !(kind.isBlank() || channelId.isBlank())

    companion object CREATOR : Parcelable.Creator<PttNotificationArguments> {
        override fun createFromParcel(parcel: Parcel): PttNotificationArguments {
            return PttNotificationArguments(parcel)
        }

        override fun newArray(size: Int): Array<PttNotificationArguments?> {
            return arrayOfNulls(size)
        }
    }
}
