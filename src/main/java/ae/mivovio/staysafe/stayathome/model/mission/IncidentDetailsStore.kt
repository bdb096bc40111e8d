package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.toList
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.typeutils.keysAndValues

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job

/**
 * keeps tracked incidents data locally
 */
object IncidentDetailsStore {
    private val items = ConcurrentHashMap<Long, IncidentDetails>()
    private var refreshJob: Job? = null   // keep possibly running job
    private val eventHandler = EventHandler()

    /**
     * not the internal collection - copied
     */
    val allIncidentDetails: List<IncidentDetails>
        get() = items.values.toList()

    /** reset, delete all data */
    fun shutdown() {
        items.clear()
        (GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar"
                , PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar).unregisterPN(eventHandler)
        IncidentChangeRegistrar.remove(eventHandler)
    }

    /** init: register for notifications and incident changes, then refresh */
    fun init() {
        (GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar"
                , PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar).registerPN(eventHandler)
        IncidentChangeRegistrar.register(eventHandler)
        refreshIncidentDetails()
    }

    /** get details for incident ID, if not found returns null */
    operator fun get(incidentId: Long): IncidentDetails? {
        return items[incidentId]
    }

    /**
     * launch refreshIncidentDetailsSync in a coroutine (see also its comments)
     * synchronized, no two concurrent refresh will start, one is reused
     */
    @Synchronized
    fun refreshIncidentDetails(precedingDelay: Long = 0): Job {
        // reuse previous
        var curJob = refreshJob
        // A finished or cancelled job counts as none, so a new refresh is launched; an active one
        // is returned as is, and the caller's precedingDelay is then ignored.
        if (curJob != null && !curJob.isActive)
            curJob = null   // finished, forget
        if (curJob != null)
            return curJob
        // (re)launch
        curJob = JMCoroutines.launch {
            if (precedingDelay > 0)
                kotlinx.coroutines.delay(precedingDelay)
            refreshIncidentDetailsSync()
            // The job drops its own handle when done; a later call would also treat it as inactive
            // through the isActive check.
            refreshJob = null
        }
        refreshJob = curJob
        return curJob
    }

    /**
     * call Incidents-Details for the current list of monitored incidents and if successful replace the current list with a response
     * synchronized so that only one call can run at a time
     */
    @Synchronized
    fun refreshIncidentDetailsSync() {
        val cCfg = ConfigurationStore.getInstance()
        // The request lists only incidents already tracked, so entries added by addIfMissing are
        // included in the next refresh.
        val requestedIds = items.keys.toList()
        val req = JsonBuilder().add("UserId", cCfg.userId).addArray("IncidentIDs", requestedIds).get()
        val url = UriComposer()
                .appendPath("Incident/IncidentStateForMobile/json/#org/#org")
                .build()
        val res = HttpTransceiver().post(url.toString(), req.toString())
        // got response
        if (!res.isSuccess)
            return  // err
        // unpack
        val arr = res.dataAsJson.optJSONArray("IncidentStates") ?: return
        // Reached only after a successful response that has an IncidentStates array; otherwise the
        // old entries stay. Requested incidents missing from the response or invalid in it are
        // dropped; one added while the request ran stays for the next refresh.
        items.keys.removeAll(requestedIds)
        val validArr = arr.toList { x -> IncidentDetails().updateFromJson(x) }.filter { x -> x.isValid() }    // get all valid details responses
        // If the response repeats an incidentId, toMap keeps the last one.
        items.putAll(validArr.map { x -> x.incidentId to x }.toMap())    // replace all data
    }

    /** returns null if the item was added, or the existing IncidentDetails if it already existed (added by another code meanwhile) */
    fun addIfMissing(incidentId: Long, remainingTimeInSec: Long): IncidentDetails? {
        // putIfAbsent is atomic, so concurrent pushes for the same incident leave one entry and
        // all but one caller get it back.
        return items.putIfAbsent(incidentId, IncidentDetails(incidentId, remainingTimeInSec))
    }

    /** returns null if the item was added, or the existing IncidentDetails if it already existed (added by another code meanwhile) */
    fun addIfMissingByStatus(incidentId: Long, lastStatusId: Int): IncidentDetails? {
        val details = IncidentDetails()
        details.incidentId = incidentId
        details.lastStatusId = lastStatusId
        return items.putIfAbsent(incidentId, details)
    }
    /** dumps current state of the DB */
    fun dumpDatabase() {
        Log.v(javaClass.simpleName, items.keysAndValues())
    }

    private class EventHandler : PushNotificationCallback, IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            if (mmisCode == MmisCodes.NEW_INCIDENT_REQUEST) {
                val existing = addIfMissing(pnData.incidentId, pnData.timeLeft)
                // An existing entry that is not valid does not trigger a refresh.
                if (existing == null || existing.isValid())     // was added or existing is valid and needs update
                    // The 500 ms delay runs inside the coroutine, so onPush returns at once.
                    refreshIncidentDetails(500)
            }
        }

        override fun onPush(context: Context, pnGenPayload: PNGenPayload) {

        }

        override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event, incidentId: Long, statusId: Int) {
            val current = IncidentDetailsStore.get(incidentId)
            // An existing entry gets the new status in place; addIfMissingByStatus then returns it
            // instead of adding a second one.
            current?.lastStatusId = statusId
            val existing = addIfMissingByStatus(incidentId, statusId)
            if (existing == null || existing.isValid())     // was added or existing is valid and needs update
                refreshIncidentDetails(500)
        }

    }
}
