/*
 * Describes a unit that Gson reads from the serialized names below; its identity rests on unitId
 * alone.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.datastructs

import com.google.gson.annotations.SerializedName

class UnitDescriptor(
    @SerializedName("UnitID")
    val unitId: Long = -1,

    @SerializedName("UnitUserID")
    val unitUserId: Long = -1,

    @SerializedName("UnitName")
    val unitName: String? = null,

    @SerializedName("IconUrl")
    val iconUrl: String? = null,

    @SerializedName("IsFull")
    val isFull: Boolean = false
) {

    /**
     * Name, icon and fullness are ignored, so descriptors sharing a unitId are equal and collapse
     * in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnitDescriptor) return false

        return unitId == other.unitId
    }

    override fun hashCode(): Int {
        return unitId.toInt()
    }
}
