/*
 * The ordinal serves as the int code. valueOf maps 1 and 2 back to CONTACT and OBJECT, and maps
 * null, 0 and out-of-range values to NONE.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

enum class AssetLookupKind  {
    NONE,
    CONTACT,
    OBJECT;

    fun toInt(): Int = ordinal

    companion object {
        fun valueOf(intValue: Int?): AssetLookupKind {
            return when (intValue) {
                in 1 until values().size -> values()[intValue!!]
                else -> NONE
            }
        }
    }
}
