package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context

import kotlin.random.Random

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class CountDownPanicLauncher(private val handler: CountDownPanicHandler) : (Context, PanicModel) -> Job {
    override fun invoke(context: Context, panicModel: PanicModel) = launchUI {
        // This block is launched whenever we need to wait for the panicIncidentId.
        // While the handler is still waiting for it, the backend is polled in short random intervals
        // until a panicIncidentId is known. A non-null result means we can proceed and report the SOS;
        // either way the waiting for SOS incidentId job is cleared afterwards.

        val random = Random(System.nanoTime())

        suspend fun waitForSOSIncidentId(): Long? {
            var incidentId = handler.getPanicIncidentId()
            // The loop ends when an id appears or when waitForSosJob is cleared elsewhere; then
            // null is returned and no SOS is reported.
            while (incidentId == null && handler.waitForSosJob != null) {
                // Waits a random 1 to 4 seconds between polls, since the upper bound of nextLong
                // is exclusive.
                delay(random.nextLong(1000L, 4000L))
                handler.verboseLog("PanicPoll for incidentID=$incidentId, late by ${TimeCalc.secSince(handler.deadline)}")
                UserDetailsFetcher().refreshUserDetails(context)
                incidentId = handler.getPanicIncidentId()
            }
            return incidentId
        }

        // Polling runs inside JMCoroutines.withContext, and the report after it runs back in the
        // launchUI coroutine.
        JMCoroutines.withContext {
            waitForSOSIncidentId()
        }?.let { newIncidentId ->
            // we got the id, whether or not we had to wait: actually report the incident
            panicModel.reportStartedSos(context, newIncidentId)
        }
        // Cleared on both paths, whether or not an id was found.
        handler.waitForSosJob = null
    }
}
