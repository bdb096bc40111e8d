/*
 * Handles a dispatch to an incident: when the query3For result sets activateSOSWhenSLADone, the
 * incident is added to incidentsToTrack. Then, inside the incident's context from
 * IncidentStateActions.coroutineFor, a stored last status of 115 is reported as 110.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

//Self initiation tracking

internal suspend fun CountDownPanicHandler.onDispatchedToIncident(incidentId: Long, context: Context){
    // Incidents with no query3For result are ignored.
    query3For(incidentId)?.also {
        if (it.activateSOSWhenSLADone) {
            Log.v("CountDownPanicModel", "Countdown SOS Incident $incidentId was self dispatched")
            incidentsToTrack.add(incidentId)
            IncidentStateActions.coroutineFor(incidentId).withContext {
                // If no details are stored, nothing is reported, but the incident is still
                // tracked.
                IncidentDetailsStore.get(incidentId)?.let {
                    if (it.lastStatusId == 115){
                        IncidentStateActions.reportStateUnsafe(context, incidentId, 110)
                    }
                }
            }

        }
    }

}
