/*
 * Holds one action recorded against an asset and moves it between JSON and Android parcels.
 * fromJson fills every field from its key and falls back to -1 or an empty string when a key is
 * missing. toJson writes the same keys back, so an instance can be rebuilt from its own output.
 * The parcel constructor and writeToParcel move the fields in one fixed order, and CREATOR lets
 * Android rebuild instances from a parcel.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class AssetAction() : Jsonable, Parcelable {
    /**
     * -1 marks an id that was not supplied. It is also what fromJson leaves when the key is
     * missing.
     */
    var actionTypeId = -1

    var actionIconUrl: String = ""
    var actionDescription: String = ""

    /**
     * Epoch milliseconds, or -1 when no time is known.
     */
    var actionTime: Long = -1

    var incidentKindIconUrl: String = ""
    var incidentKindDesc: String = ""

    var incidentId = -1

    var comments: String = ""
    var street: String = ""

    override fun fromJson(jsonParser: JsonParser): Jsonable {
        // The JSON key is ActionGenericId rather than the property name, and toJson writes that
        // same key.
        actionTypeId = jsonParser.parseInt("ActionGenericId", -1)

        actionIconUrl = jsonParser.safeStr("ActionIconUrl", "")
        actionDescription = jsonParser.safeStr("ActionDescription", "")

        // ActionTime arrives as an ISO string or as the epoch milliseconds written by toJson, and
        // is kept as epoch milliseconds. If the key is absent, it stays -1.
        actionTime = jsonParser.str("ActionTime")?.let { DateHelpers.msecOrIso2msec(it) } ?: -1

        incidentKindIconUrl = jsonParser.safeStr("IncidentKindIconUrl", "")
        incidentKindDesc = jsonParser.safeStr("IncidentKindDesc", "")

        incidentId = jsonParser.parseInt("IncidentId", -1)
        comments = jsonParser.safeStr("Comments", "")
        street = jsonParser.safeStr("Street", "")

        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder()
                .add("ActionGenericId", actionTypeId)
                .add("ActionIconUrl", actionIconUrl)
                .add("ActionDescription", actionDescription)
                .add("ActionTime", actionTime)
                .add("IncidentKindIconUrl", incidentKindIconUrl)
                .add("IncidentKindDesc", incidentKindDesc)
                .add("IncidentId", incidentId)
                .add("Comments", comments)
                .add("Street", street)
                .get()
    }

    override fun describeContents(): Int = 0

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side alone
     * would shift values into the wrong fields. A null string is read back as an empty string, so
     * no field ends up null.
     */
    constructor(parcel: Parcel) : this() {
        actionTypeId = parcel.readInt()
        actionIconUrl = parcel.readString() ?: ""
        actionDescription = parcel.readString() ?: ""
        actionTime = parcel.readLong()
        incidentKindIconUrl = parcel.readString() ?: ""
        incidentKindDesc = parcel.readString() ?: ""
        incidentId = parcel.readInt()
        comments = parcel.readString() ?: ""
        street = parcel.readString() ?: ""
    }

    /**
     * The write order must match the read order of the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(actionTypeId)
        parcel.writeString(actionIconUrl)
        parcel.writeString(actionDescription)
        parcel.writeLong(actionTime)
        parcel.writeString(incidentKindIconUrl)
        parcel.writeString(incidentKindDesc)
        parcel.writeInt(incidentId)
        parcel.writeString(comments)
        parcel.writeString(street)
    }

    /**
     * Android looks up a static CREATOR to rebuild parcelled instances, so this companion must
     * keep that name.
     */
    companion object CREATOR : Parcelable.Creator<AssetAction> {
        override fun createFromParcel(parcel: Parcel): AssetAction {
            return AssetAction(parcel)
        }

        override fun newArray(size: Int): Array<AssetAction?> {
            return arrayOfNulls(size)
        }
    }
}
