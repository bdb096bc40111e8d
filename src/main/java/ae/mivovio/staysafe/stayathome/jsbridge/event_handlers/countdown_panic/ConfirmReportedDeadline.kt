/*
 * Moves the handler's deadline later by deadlineToAddTo and returns whether the new deadline was
 * applied. If the new deadline is more than 60 seconds away for the current incident, its warning
 * marker is reset to NONE. When governedByServer is set, the server must accept the new deadline
 * first; otherwise false is returned and setDeadline is not called.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler.WarningState
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

//if sla is enabled, new sla is reported and confirmation or decline is obtained from the server and then confirmed
internal suspend fun CountDownPanicHandler.confirmReportedDeadline(deadlineToAddTo: Long): Boolean{
    val deadlineAt = deadline + deadlineToAddTo
    val incidentId = countdownOnIncidentId.get()
    // An incidentId of 0 or less means no countdown incident, so no marker is touched; the reset
    // lets onWarningTime sound its warnings again.
    if (incidentId > 0 && TimeCalc.secTo(deadlineAt) > 60)
        alreadyWarnedIncidentIds[incidentId].let {
            if (it == WarningState.FIRST_WARNING || it ==WarningState.FINAL_WARNINGS)
                alreadyWarnedIncidentIds.put(incidentId, WarningState.NONE)
        }

    if (governedByServer){
        // The reset above has already happened, so it stays in place even when this call returns
        // false.
        val sucess = JMCoroutines.withContext { onReportEvent.reportNewSlaToServer(deadlineAt).isSuccess }
        if (!sucess)
            return false
    }
    setDeadline(deadlineAt)
    return true
}
