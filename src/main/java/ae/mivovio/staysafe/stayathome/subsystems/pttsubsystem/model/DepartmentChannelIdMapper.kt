/*
 * Maps a department to its pttChannelId, returning an empty string instead of null when it is
 * unset.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails

internal object DepartmentChannelIdMapper : (UserDetails.Department) -> String {
    override fun invoke(department: UserDetails.Department): String {
        return department.pttChannelId ?: ""
    }
}
