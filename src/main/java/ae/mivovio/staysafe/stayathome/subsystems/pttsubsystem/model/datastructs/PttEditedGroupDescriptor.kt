/*
 * Holds an edited group's name, an id that may be null, and its members.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

data class PttEditedGroupDescriptor(
    val name: String,
    val id: String?,
    val members: ArrayList<PttUserDescriptor>
)
