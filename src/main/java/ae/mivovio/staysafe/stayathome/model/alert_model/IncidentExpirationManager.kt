package ae.mivovio.staysafe.stayathome.model.alert_model

import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetails
import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushIncidentBehaviourRules
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

import android.content.Context

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.TimerTask
import java.util.concurrent.ConcurrentSkipListSet

import kotlinx.coroutines.runBlocking

class IncidentExpirationManager(context: Context) {

    /**
     * Sorted concurrent set; removeIncident changes it without taking the object lock.
     */
    private val trackedIncidentIds = ConcurrentSkipListSet<Long>()
    /**
     * The context is held weakly; clean skips clearing prefs if it is gone.
     */
    private val contextRef = WeakReference(context.applicationContext)
    private val defaultAlarmExpirationLimit: HashMap<Long, Long> = hashMapOf()

    enum class Event {
        ALARM_SHOULD_END, EXPIRED, DID_NOT_ANSWER
    }

    private var timer: SafeTimer? = null
    private var onExpired: (Event, incidentId: Long) -> Unit = { _, _ -> }

    /**
     * Shutdown function.
     * 1. Calling the callback for all the tracked incidents.
     * 2. Calling the clean function- which will clean the resources of the [IncidentExpirationManager].
     */
    @Synchronized
    fun shutdown() {
        // Finish all pending alarms.
        trackedIncidentIds.forEach {
            // Callbacks must run before clean, which empties the set they iterate.
            onExpired(Event.ALARM_SHOULD_END, it)
        }
        clean()
        timer?.stop()
    }

    /**
     * Clears the tracked incident ids
     * and the persisted pending incidents.
     */
    @Synchronized
    fun clean() {
        trackedIncidentIds.clear()
        contextRef.get()?.let {
            Prefs.clean(it, PENDING_INCS_FOR_EXPIRATION)
        }
    }

    /**
     * Assigns an expiration timer for a given incidentId.
     * @return true if the incident is now tracked for expiration.
     */
    @Synchronized
    fun addIncident(
        incidentId: Long,
        remainingTimeInSec: Long
    ): Boolean {
        // Written before the check so a rejected incident still has a fallback limit
        // DEFAULT_ALARM_TIMEOUT seconds ahead for lastIncidentAlarmExpiration; overwritten below
        // when accepted.
        defaultAlarmExpirationLimit[incidentId] = TimeCalc.futureSec(DEFAULT_ALARM_TIMEOUT)
        // Zero or negative remaining time is rejected, and the incident is not tracked.
        if (remainingTimeInSec < MIN_EXPIRATION_TIME_SEC) {
            Log.w(
                LOG_TAG,
                "PN for alarm requested time is in the past, or missing time"
            )
            return false
        }

        defaultAlarmExpirationLimit[incidentId] = TimeCalc.futureSec(remainingTimeInSec)
        trackedIncidentIds.add(incidentId)
        IncidentDetailsStore.addIfMissing(incidentId, remainingTimeInSec)
        schedule()
        return true
    }

    fun removeIncident(incidentId: Long) {
        trackedIncidentIds.remove(incidentId)
    }

    /**
     * @return the highest time out limit of the incidents with notifications, or -1 if there is none.
     */
    @Synchronized
    fun lastIncidentAlarmExpiration() =
        IncidentDetailsStore.allIncidentDetails
            .filterNot {
                isIncidentWithoutNotifications(
                    it.incidentId
                )
            }.map {
                // A negative expirationTime falls back to the stored default limit, then to -1.
                it.expirationTime.takeIf { expType ->
                    expType >= 0
                } ?: defaultAlarmExpirationLimit[it.incidentId] ?: -1L
            }.max() ?: -1L


    /**
     * Registers the expiration callback.
     * @param onExpired: A function that will be called inside the [IncidentExpirationManager] class instance
     * when the "expired" event of the [IncidentExpirationManager] will be called.
     */
    fun register(onExpired: (Event, incidentId: Long) -> Unit) {
        this.onExpired = onExpired
    }

    /**
     * Calling to setting the onExpired callback to a default empty lambda.
     */
    fun unregister() {
        onExpired = { _, _ -> }
    }

    /**
     * A predicate to check if incidentId notifications type with push is disabled.
     *
     * @param incidentId: An id of a track (or incident track)
     */
    internal fun isIncidentWithoutNotifications(incidentId: Long) =
        PushIncidentBehaviourRules.instance.has(incidentId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)

    /**
     * Scheduling an [IncidentQueryTask] for check for expiration.
     * 1. Filtering the tracked incidents that are not expired yet.
     * 2. Taking the earliest expiration time among them.
     * 3. Calculating the remaining time to that expiration.
     * 4. Running the expiration check right away if it is at most 10 seconds away,
     *    otherwise scheduling it on the timer.
     */
    @Synchronized
    internal fun schedule() {

        IncidentDetailsStore.allIncidentDetails
            .filter {
                // Only tracked incidents whose expiration is still in the future are considered.
                trackedIncidentIds.contains(it.incidentId) && it.expirationTime > TimeCalc.currMs()
            }.map { it.expirationTime }.min()?.let {
                val msToNext = TimeCalc.msTo(it)
                // Targets at most 10000 ms ahead, or already past down to the range's lower bound,
                // run at once as a job; later ones go on the timer, e.g. 25000 ms ahead is
                // scheduled with a 25000 ms delay. Only the earliest pending expiration is
                // scheduled, and each task run calls schedule again.
                if (msToNext in -31449600000L..10000L) JobManager.submit(Runnable { IncidentQueryTask().run() })
                else (timer?.takeIf { t -> t.isValid() } ?: SafeTimer().also { t -> timer = t }).schedule(IncidentQueryTask(), msToNext)
            }
    }

    internal fun purgeOldTasks() {
        IncidentDetailsStore.allIncidentDetails
            .filter {
                trackedIncidentIds.contains(it.incidentId) && TimeCalc.secTo(it.expirationTime) < 1
            }.forEach {
                onExpired(Event.ALARM_SHOULD_END, it.incidentId)
                trackedIncidentIds.remove(it.incidentId)
            }
    }

    inner class IncidentQueryTask : TimerTask() {
        /**
         * runBlocking holds the timer or job thread until the refresh below finishes.
         */
        override fun run() = runBlocking {

            data class ExpirationItem(
                val incident: IncidentDetails,
                val event: Event
            )

            // Waits for the refresh so the checks below see current details.
            IncidentDetailsStore.refreshIncidentDetails().join()
            val toHandle = mutableListOf<ExpirationItem>()
            IncidentDetailsStore.allIncidentDetails
                .filter {
                    trackedIncidentIds.contains(it.incidentId)
                }.forEach {
                    // Order sets priority: the no-notification rule first, then status, then
                    // remaining time. A null result leaves the incident tracked for a later run.
                    when {
                        isIncidentWithoutNotifications(it.incidentId) -> ExpirationItem(
                            it, Event.ALARM_SHOULD_END
                        )
                        it.lastStatusId !in relevantStatuses -> ExpirationItem(it, Event.EXPIRED)
                        it.remainingTimeInSec <= 0L -> ExpirationItem(it, Event.EXPIRED)
                        else -> {
                            (it.expirationTime - TimeCalc.currMs()).takeIf { time ->
                                time in -31449600000L..1L
                            }?.let { _ ->
                                when (it.lastStatusId) {
                                    StatusesInServer.SENT_TO_USER, StatusesInServer.CALLED_FOR_EVENT -> ExpirationItem(
                                        it,
                                        Event.ALARM_SHOULD_END
                                    )
                                    else -> ExpirationItem(it, Event.EXPIRED)
                                }
                            }
                        }
                    }?.let { item -> toHandle.add(item) }
                }

            Log.v("IncidentExp", "Items to finish:\n${toHandle.joinToString("\n")}")

            // Each handled incident gets its callback, then leaves the tracked set so it is not
            // reported again.
            toHandle.forEach {
                onExpired(it.event, it.incident.incidentId)
                trackedIncidentIds.remove(it.incident.incidentId)
            }

            // Ends tracked incidents less than one second from expiration that were not handled
            // above, then arms the next check.
            purgeOldTasks()
            schedule()
        }
    }

    companion object {

        private const val LOG_TAG = "IncidentExp"
        private const val DEFAULT_ALARM_TIMEOUT = 300L

        // Persistant - Simple.
        private const val PENDING_INCS_FOR_EXPIRATION = "PENDING_INCS_FOR_EXPIRATION"
        private const val MIN_EXPIRATION_TIME_SEC = 1L

        internal val relevantStatuses = setOf(
            300,
            301,
            310,
            20
        )
    }
}
