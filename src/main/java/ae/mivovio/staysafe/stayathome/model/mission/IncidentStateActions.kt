package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.CorPool
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import kotlin.reflect.KFunction2

/**
 * This object has nothing to do with knowing about the current state of an incident or a mission (success or finished)
 * It is here to report state (operating status) changes to the server.
 *
 */
object IncidentStateActions {
    private const val LOG_TAG = "IncidentStateActions"

    // Statuses that report the current location even when the location is fixed.
    private val fixedLocationOverridingStatuses = setOf(
            120,
            121,
            110,
            111
    );

    private val pool = CorPool<Long>(3, "Incidents")
    private val inhibitRules = InhibitRules()

    fun coroutineFor(incidentId: Long): Cor {
        return pool.get(incidentId)
    }

    /**
     * Asynchronously report an incident status id change on an incident.
     * If asynchronous is not acceptable, use reportStateUnsafe()
     */
    fun reportState(context: Context, incidentId: Long, statusId: Int) {
        // All reports for one incident are launched on the Cor that coroutineFor returns for that
        // id.
        pool.get(incidentId).launch {
            reportStateUnsafe(context, incidentId, statusId)
        }
    }

    /**
     * Reports the incident status change synchronously.
     * Whether a report is allowed depends on the previously reported status id,
     * such as if two messages with the same status id are reported in a row, etc.
     * If the request must be async, use reportState() above.
     */
    fun reportStateUnsafe(context: Context, incidentId: Long, statusId: Int): ReportStateResult {
        // The check, the POST and the follow-up calls all run on the calling thread.
        return reportStateSyncCriticalSection(context, incidentId, statusId)
    }

    private fun reportStateSyncCriticalSection(context: Context, incidentId: Long, statusId: Int): ReportStateResult {
        if (!checkLegality(incidentId, statusId)) {
            // A null retcode means the report was blocked by the inhibit rules and no request was
            // sent.
            return ReportStateResult(false, null)
        }
        Log.v(LOG_TAG, "Reporting status $statusId for incident $incidentId")

        val cfg = ConfigurationStore.getInstance();
        val url = UriComposer().appendPath("incident/SetIncidentStatus/json/#org/#org").toString();

        val jb = JsonBuilder("IncidentId" to incidentId,
                "UserId" to cfg.getUserId(),
                "StatusId" to statusId,
                "AllowMultiFormsValidation" to true);

        val locationProvider = LocationFacade.get(context)

        // Report the current location unless the location is fixed and the status does not override it.
        if (!locationProvider.isFixedLocation || fixedLocationOverridingStatuses.contains(statusId)) {
            val location = locationProvider.setForceCurrentLocation(true).bestLocation();
            if (location != null) {
                // The age is in seconds since the fix time. For example, a fix taken 30 seconds
                // ago reports 30.
                jb.add("LocationAgeInSeconds" to TimeCalc.secSince(location.time),
                        "Latitude" to location.latitude,
                        "Longtitude" to location.longitude);
            }
        }

        val stopwatch = Stopwatch();
        val retcode = HttpTransceiver().post(url, jb.toString());
        // This time covers only the request. The log at the end also includes the follow-up calls.
        Log.v(LOG_TAG, "Report state: $statusId per incident: $incidentId took ${stopwatch.elapsed()}");
        // Success needs both an HTTP success and no "StatusUpdateErrorCode" in the response. A
        // missing code reads as the -1 default, so any code the server returns counts as a
        // failure.
        return if (retcode.isSuccess && retcode.dataAsJson.optInt("StatusUpdateErrorCode", -1) == -1) {
            // Listeners and SystemState hear of the status change only after the server has
            // accepted it.
            IncidentChangeRegistrar.call(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE, incidentId, statusId)

            SystemState.getInstance().reportMissionStatusChange(incidentId, statusId);
            ReportStateResult(true, retcode)
        } else {
            ReportStateResult(false, retcode)
        }.also {
            Log.v(LOG_TAG, "Report state: $statusId per incident: $incidentId Finishes after ${stopwatch.elapsed()}");
        }
    }

    fun reportAcknowledgeForClosureReason(context: Context, missionId: Long, reason: PNData.IncidentCancellationReason) {
        // ABORTED_FROM_INCIDENT maps to 253, and every other reason maps to 252.
        val statusId = when (reason) {
            PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> StatusesInServer.APPROVED_RESPONDER_ABORTED_BY_DISPATCHER
            else -> StatusesInServer.APPROVED_INCIDENT_CLOSED_BY_DISPATCHER
        }
        reportState(context, missionId, statusId)
    }

    fun checkLegality(incidentId: Long, statusId: Int): Boolean {
        return inhibitRules.noPrevention(incidentId, statusId)
    }

    data class ReportStateResult(val isSuccess: Boolean, val retcode: HttpRetcode?);

    /**
     * Rules that prevent incorrect status changes from being reported to the server.
     * A rule that returns true prevents the report.
     */
    class InhibitRules {
        private val rules: List<KFunction2<Long, Int, Boolean>>;

        init {
            rules = listOf(
                    this::didNotRespondRule,
                    this::calledOnlyAfterSent,
                    this::dontRepeatTheSameStatus
            );
        }

        /**
         * Prevents statuses above 101 while the last status is 21.
         */
        private fun didNotRespondRule(incidentId: Long, statusId: Int): Boolean {
            return IncidentDetailsStore.get(incidentId)?.let {
                // Only statuses above 101 are blocked, so 100 and 101 may still follow status 21.
                it.lastStatusId == StatusesInServer.USER_DID_NOT_RESPOND
                        && statusId > StatusesInServer.CALLED_FOR_EVENT
            } ?: false;
        }

        /**
         * Allows status 101 only right after status 100.
         */
        private fun calledOnlyAfterSent(incidentId: Long, statusId: Int): Boolean {
            if (statusId == StatusesInServer.CALLED_FOR_EVENT) {
                // Without stored incident details, status 101 is blocked, while the other rules
                // allow the report in that case.
                return IncidentDetailsStore.get(incidentId)?.let {
                    it.lastStatusId != StatusesInServer.SENT_TO_USER
                } ?: true;
            }
            return false;
        }

        /**
         * Prevents reporting the same status twice in a row.
         */
        private fun dontRepeatTheSameStatus(incidentId: Long, statusId: Int): Boolean {
            val isRepeating = IncidentDetailsStore.get(incidentId)?.let {
                statusId == it.lastStatusId
            } ?: false

            if (isRepeating) {
                Log.printStackTrace(LOG_TAG, "Repeating $incidentId")
            }
            return isRepeating
        }

        fun noPrevention(incidentId: Long, statusId: Int): Boolean {
            // "any" stops at the first rule that returns true, so later rules are not evaluated.
            // This means dontRepeatTheSameStatus logs a repeat only when the earlier rules allowed
            // the report.
            return !rules.any { it.invoke(incidentId, statusId); };
        }

    }
}
