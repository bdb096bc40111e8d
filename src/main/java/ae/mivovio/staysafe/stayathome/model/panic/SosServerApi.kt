/*
 * Sends an SOS report to the server for a PanicModel. It builds the JSON from the best location
 * and the stored user details, then posts it with Retry using exponential backoff. A trial returns
 * early once every job in startJobs is cancelled. A failed post still counts as success if an open
 * panic incident is found. The retry job is added to startJobs and awaited: a final success with a
 * positive incident ID applies that ID, and a final failure clears the panic flag.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.device.DeviceUniqueId
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.security.SecurityHashCodes
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context

internal suspend fun PanicModel.callSosServerApi(context: Context, attributes: PanicModel.SosAttributes) {
    val location = locationFacade.bestLocation(1000)

    // Putting the current time in milliseconds before the stored device ID makes each report's
    // value differ; it is MD5-hashed into AssignedID below.
    val deviceId = System.currentTimeMillis().toString() + DeviceUniqueId.getOrCreateStoredDeviceId(
            context)
    val configuration = ConfigurationStore.getInstance()
    val userDetails = configuration.userDetails

    val geoLocation = JsonBuilder(
            "OpenedByClient" to 3,
            "MissionCreatorRole" to attributes.source)

    // This string is only used in the log line below.
    val loca = if (location != null) {
        "" + location.longitude + "," + location.latitude + " age=" + TimeCalc.msSince(location.time)
    } else null
    if (location != null) {
        Log.v("PanicModel", "Starting SOS with location " + loca)
        geoLocation.add(
                "Longtitude" to location.longitude,
                "Latitude" to location.latitude)
    } else {
        Log.w("PanicModel", "No location available when starting SOS")
    }

    val json = JsonBuilder(
            "AssignedID" to SecurityHashCodes.md5(deviceId),
            "IncidentDetailsSection" to JsonBuilder(
            "UpdatePolicy" to 1,
            "IncidentDetailsData" to geoLocation.get(),
            "IsSos" to true),
            "ContactPersonsSection" to JsonBuilder(
            "ContactPersonRequestItems" to arrayOf(JsonBuilder(
            "ContactKindID" to 6,
            "MobileUserID" to userDetails.userId))))

    val data = json.toString()

    val url = PanicModel.generateUrlForSosReport()

    NetworkConnectivityManager.getInstance(context)

    // Stays -1 unless findCurrentPanicIncident returns an incident during a failed trial.
    var foundIncidentId: Long = -1

    val asyncTrials = Retry(coroutine)
    val job = asyncTrials.exponentialBackOffAsync(1000, 1, 300, {
        trialNum ->

        if (startJobs.all { job -> job.isCancelled }) {
            //The initiator has self-cancelled the job
            return@exponentialBackOffAsync Retry.TrialResult<SendResult>(false)
        }

        val timeout = HttpTransceiver.ConnectionParams()
                .setTimeoutsSec(30, 30)
        // Each trial posts the same body and URL, with 30-second timeouts.
        val retcode = coroutine.withContext { HttpTransceiver().post(url, data, null, timeout) }
        when {
            // IncidentID falls back to -1 when the response lacks it, which the check after the
            // await treats as no incident.
            retcode.isSuccess -> return@exponentialBackOffAsync Retry.TrialResult(true, SendResult(retcode.dataAsJson.optLong("IncidentID", -1L)))
            else -> {
                // A panic incident already open on the server counts as success, so the report is
                // not sent twice.
                val ticket = findCurrentPanicIncident()?.also { foundIncidentId = it }
                when {
                    ticket != null -> return@exponentialBackOffAsync Retry.TrialResult(true, SendResult(foundIncidentId))
                    else -> {
                        Log.w("PanicModel", "SOS - trial failed. A retry may follow.")
                        val state = PanicState.MOVING_TO_PANIC
                        // Only reached when the post failed and no open incident was found;
                        // listeners hear of each failed trial.
                        panicStateRegistrar.onSingleFailureActivatingSOS(trialNum, state)
                        onCommunicationEvent.call("TempFailure")
                    }
                }
                // The trial ends with a null outcome and keeps the request's exception in the
                // result for the failure log.
                return@exponentialBackOffAsync Retry.TrialResult(null, SendResult(-1, retcode.exception))
            }
        }
    })

    // Registering the job lets the cancellation check above see it.
    startJobs += job
    val trialResult = job.await()

    if (trialResult.isFinalSuccess()) {
        Log.v("PanicModel", "Successfully reported SOS to the server")
        val panicTicket = trialResult.result?.incidentId ?: -1
        // With no usable ID, for example -1 from a missing IncidentID, only the user details are
        // refreshed and no success event is sent.
        if (panicTicket > 0) {
            UserDetailsFetcher().deferredRefreshUserDetails(context)
            applyIncidentIdPanic(context, panicTicket)
            onCommunicationEvent.call("CommunicationSuccess")
        } else {
            UserDetailsFetcher().deferredRefreshUserDetails(context)
        }
    } else {
        Log.e("PanicModel", "SOS failed to report " + trialResult.result)
        // After the final failure, the panic and its force flag are cleared.
        SystemState.instance.setPanic(
                panic = false,
                force = false)
        onCommunicationEvent.call("FinalFailure")
    }
}
