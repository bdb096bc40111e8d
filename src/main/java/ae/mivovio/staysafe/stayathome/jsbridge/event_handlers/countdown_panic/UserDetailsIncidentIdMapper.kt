/*
 * Maps a user's mission data entry to its incident id, for use as a mapping function.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails

internal object UserDetailsIncidentIdMapper : (UserDetails.MissionData) -> Long {
    override fun invoke(it: UserDetails.MissionData) = it.incidentId
}
