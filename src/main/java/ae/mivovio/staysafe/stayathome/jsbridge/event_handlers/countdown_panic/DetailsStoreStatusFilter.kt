/*
 * Predicate that keeps incident details only when their last status id is among
 * CountDownPanicHandler's relevant states.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetails

internal object DetailsStoreStatusFilter : (IncidentDetails) -> Boolean {
    override fun invoke(it: IncidentDetails): Boolean =
      CountDownPanicHandler.relevantStates.contains(it.lastStatusId)
}
