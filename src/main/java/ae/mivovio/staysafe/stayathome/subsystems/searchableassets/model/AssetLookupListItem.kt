/*
 * Holds one asset row from a search reply and moves it three ways. fromJson fills it from the
 * server's JSON, and toJson writes the same keys back out. As a Parcelable it can be passed
 * between Android components. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class AssetLookupListItem: Jsonable, Parcelable {

    /**
     * Stays -1 until fromJson or the parcel constructor assigns it, and fromJson also falls back
     * to -1 when AssetId is missing.
     */
    var assetId =-1L
    var displayName = ""
    var displayEmail = ""
    var iconUrl = ""
    var lastActiveTime = -1L
    /**
     * Starts at -1.0, but fromJson uses 0.0 when Distance is absent, so a parsed item never keeps
     * -1.0 because of a missing key.
     */
    var distance = -1.0
    var hasLocation = false


    /**
     * Overwrites every field from the parser and returns this same instance.
     */
    override fun fromJson(jsonParser: JsonParser): Jsonable {
        assetId = jsonParser.lng("AssetId", -1L)
        displayName = jsonParser.safeStr("DisplayName")
        displayEmail = jsonParser.safeStr("DisplayEmail")
        iconUrl = jsonParser.safeStr("IconUrl")
        // The reply carries LastActiveTime as a string that DateHelpers.iso2msec turns into
        // milliseconds, while toJson writes the millisecond number instead.
        lastActiveTime = DateHelpers.iso2msec(jsonParser.safeStr("LastActiveTime"))
        distance = jsonParser.dbl("Distance", 0.0)
        hasLocation = jsonParser.bool("HasLocation", false)
        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder()
            .add("AssetId", assetId)
            .add("DisplayName", displayName)
            .add("DisplayEmail", displayEmail)
            .add("IconUrl",iconUrl)
            .add("LastActiveTime",lastActiveTime)
            .add("Distance",distance)
            .add("HasLocation",hasLocation)
            .get()
    }

    constructor()

    /**
     * Reads in the same order writeToParcel writes, and a null string becomes "".
     */
    constructor(parcel: Parcel) : this() {
        assetId = parcel.readLong()
        displayName = parcel.readString() ?: ""
        displayEmail = parcel.readString() ?: ""
        iconUrl = parcel.readString() ?: ""
        lastActiveTime = parcel.readLong()
        distance = parcel.readDouble()
        // Any nonzero byte counts as true, matching the 1 or 0 that writeToParcel stores.
        hasLocation = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(assetId)
        parcel.writeString(displayName)
        parcel.writeString(displayEmail)
        parcel.writeString(iconUrl)
        parcel.writeLong(lastActiveTime)
        parcel.writeDouble(distance)
        parcel.writeByte(if (hasLocation) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object under the name CREATOR to rebuild items from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<AssetLookupListItem> {
        override fun createFromParcel(parcel: Parcel): AssetLookupListItem {
            return AssetLookupListItem(
                parcel
            )
        }

        override fun newArray(size: Int): Array<AssetLookupListItem?> {
            return arrayOfNulls(size)
        }
    }
}
