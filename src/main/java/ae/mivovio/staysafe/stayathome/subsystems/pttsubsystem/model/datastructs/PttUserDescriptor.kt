/*
 * A user record read from JSON with capitalised keys and written back with mostly the same keys.
 * It also crosses Android component boundaries through Parcel, where the constructor and
 * writeToParcel must keep the same field order.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class PttUserDescriptor : Jsonable, Parcelable {
    var username : String = ""
    var email : String = ""
    var iconUrl : String = ""
    var id : Long = -1L
    var phone : String = ""
    var displayName : String = ""
    var pictureUrl  : String = ""
    var lastSeen : Long = -1
    var isUnit : Boolean = false

    constructor()
    /**
     * The reads must follow writeToParcel's order exactly, with the isUnit byte between phone and
     * displayName. Any reordering shifts every later value.
     */
    constructor(parcel: Parcel ) {
        username = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        iconUrl = parcel.readString() ?: ""
        id = parcel.readLong()
        phone = parcel.readString() ?: ""
        isUnit = parcel.readByte() != 0.toByte()
        displayName = parcel.readString() ?: ""
        pictureUrl = parcel.readString() ?: ""
        lastSeen = parcel.readLong()
    }
    override fun fromJson(jsonParser: JsonParser): PttUserDescriptor {
        username =  jsonParser.safeStr("UserName")
        email =  jsonParser.safeStr("Email")
        iconUrl =  jsonParser.safeStr("IconUrl")
        // The "id" key wins, "UserId" supplies the default when it is absent, and -1 is used if
        // neither exists.
        id =  jsonParser.lng("id", jsonParser.lng("UserId", -1L))
        phone =  jsonParser.safeStr("Phone")
        isUnit =  jsonParser.bool("IsUnit", false)
        // "Value" takes priority because toJson stores displayName under that key. UserDisplayName
        // is used only when the str lookup returns null.
        displayName = jsonParser.str("Value") ?: jsonParser.safeStr("UserDisplayName")
        pictureUrl =  jsonParser.safeStr("PictureUrl")
        // An ISO "LastSeen" string is tried first. Any exception in that path falls back to the
        // numeric "LastSeenTs", the only last-seen key toJson writes.
        lastSeen = try {
            DateHelpers.iso2msec(jsonParser.safeStr("LastSeen"))
        } catch (ex: Exception) {
            jsonParser.lng("LastSeenTs", -1)
        }
        return this
    }

    override fun toJson(): JSONObject = JsonBuilder()
                .add("UserName", username)
                .add("Email", email)
                .add("IconUrl", iconUrl)
                .add("id", id)
                .add("Phone", phone)
                .add("IsUnit", isUnit)
                .add("Value", displayName)
                .add("LastSeenTs", lastSeen)
                .add("PictureUrl", pictureUrl)
                .get()

    // parcelable

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(username)
        parcel.writeString(email)
        parcel.writeString(iconUrl)
        parcel.writeLong(id)
        parcel.writeString(phone)
        // The Boolean travels as a byte, 1 or 0, and the constructor treats any non-zero byte as
        // true.
        parcel.writeByte(if (isUnit) 1 else 0)
        parcel.writeString(displayName)
        parcel.writeString(pictureUrl)
        parcel.writeLong(lastSeen)
    }

    override fun describeContents(): Int = 0

    /**
     * Android rebuilds instances through this CREATOR. newArray returns an array filled with
     * nulls.
     */
    companion object CREATOR : Parcelable.Creator<PttUserDescriptor> {
        override fun createFromParcel(parcel: Parcel): PttUserDescriptor = PttUserDescriptor(parcel)

        override fun newArray(size: Int): Array<PttUserDescriptor?> = arrayOfNulls(size)
    }
}
