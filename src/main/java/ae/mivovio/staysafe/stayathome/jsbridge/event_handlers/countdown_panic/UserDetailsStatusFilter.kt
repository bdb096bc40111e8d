/*
 * Predicate that keeps a mission data entry only when its last user incident status is one of
 * CountDownPanicHandler's relevant states.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails

internal object UserDetailsStatusFilter : (UserDetails.MissionData) -> Boolean {
    override fun invoke(it: UserDetails.MissionData): Boolean =
      CountDownPanicHandler.relevantStates.contains(it.userIncidentLastStatus)
}
