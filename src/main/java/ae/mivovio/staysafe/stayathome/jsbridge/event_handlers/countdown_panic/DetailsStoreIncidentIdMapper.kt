/*
 * Maps an incident details record to its incident id, for use as a mapping function.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetails

internal object DetailsStoreIncidentIdMapper : (IncidentDetails) -> Long {
    override fun invoke(it: IncidentDetails) = it.incidentId
}
