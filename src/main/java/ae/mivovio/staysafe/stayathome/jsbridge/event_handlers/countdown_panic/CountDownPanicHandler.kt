/*
 * Runs one countdown towards an incident's completion deadline and, when it runs out, moves the
 * panic model into SOS, either started on the device or awaited from the server depending on a
 * capability flag. init registers listeners for JS report events, system state changes and
 * incident changes. Incident changes go through sanitise and onIncidentOnScene, which calls
 * setDeadline to persist the deadline in Prefs, schedule warning and SOS alarms, and start a
 * one-second refresh coroutine. Each refresh runs countdownTickTask, which sends the remaining
 * seconds to tick consumers, fires warnings and hands off to onTimeVoid at zero. abortDeadline
 * undoes a countdown and shutdown undoes init; the companion exposes a lazily built shared
 * instance.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsCallback
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsPluginRegister
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.AppCapabilities
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.mission.Query3ForIncident
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsHelper
import ae.mivovio.staysafe.stayathome.model.pushnotifications.WakeupCallMessage
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateCallback
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateRegistrar
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.CountdownSnoozeDialogue
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.obf
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The constructor is internal; the companion's lazy instance is the shared object that its static
 * helpers delegate to.
 */
class CountDownPanicHandler internal constructor() {

    /**
     * Stays null until init, so alarm set and cancel calls before then are skipped through the
     * safe call.
     */
    private var alarmManager : AlarmManager? = null
    internal val onReportEvent = OnReportEvent()
    private val onSystemStateChange = OnSystemStateChange()
    private val countTickRegister = CountDownRegistrar()
    private val onIncidentChangeListener = OnIncidentChangeListener()
    /**
     * Incident change events can start or abort a countdown only for ids in this set; sanitise
     * drops ids that are no longer relevant.
     */
    internal val incidentsToTrack = mutableSetOf<Long>()
    /**
     * Ensures the dispatch coroutine is launched once per incident, until sanitise removes the id
     * and lets it be launched again.
     */
    private val incidentsAlreadyDispatchedTo = mutableSetOf<Long>()
    /**
     * Reset to NONE for an incident each time setDeadline schedules a new deadline for it.
     */
    internal val alreadyWarnedIncidentIds = ConcurrentHashMap<Long, WarningState>()
    private val gson : Gson = Gson()
    /**
     * Read once at construction. When true, no local SOS alarm or wakeup call is scheduled, and
     * onTimeVoid only reports that it is waiting for an external SOS.
     */
    internal val governedByServer = AppCapabilities.hasCapability(AppCapabilities.Capabilities.SupportServerSosOnSlaIsOver)
    /**
     * onTimeVoid adds to this only when the panic state is not ROUTINE, so a second expiry on the
     * same incident in that state finds the id already present and stops early.
     */
    private val sosCalledFor = ConcurrentSkipListSet<Long>()
    private var contextWeakRef: WeakReference<Context> = WeakReference(null)
    @Volatile private var refreshJob: Job? = null
    @Volatile internal var waitForSosJob : Job? = null
    /**
     * Id of the incident being counted down, or the -1 sentinel for none; isCounting is true only
     * for positive ids.
     */
    internal val countdownOnIncidentId = AtomicLong(NO_SAVED_STATE.incidentId)
    /**
     * Expiry time in epoch milliseconds, or -1 when no deadline is set.
     */
    @Volatile internal var deadline : Long = -1
    @Volatile private var verbose = false

    val isCounting get() = countdownOnIncidentId.get() > 0
    /**
     * Ticks are computed and delivered only while at least one consumer is registered.
     */
    private val ticksAreEnabled get() = !countTickRegister.isEmpty()

    fun init(context: Context) {
        // Only the application context is kept, and weakly, so that Prefs and the alarm helpers
        // can reach it later without holding an activity.
        contextWeakRef = WeakReference(context.applicationContext)
        alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        (GlobalCallbackRegistrar.getInstance()
            .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister)
            .register(NFPlugin.NfActions.reportEvent.name, onReportEvent)
        GlobalCallbackRegistrar.getInstance()
            .getRegister("SystemStateRegistrar", SystemStateRegistrar::class.java)
            .register("StateChangeEvent", onSystemStateChange)
        // Picks up a countdown persisted before the process restarted, but only if no deadline is
        // set in memory.
        restoreDeadlineIfNone(context)

        // Clears the sets on each init so that a second init starts with no tracked or dispatched
        // incidents.
        incidentsToTrack.clear()
        incidentsAlreadyDispatchedTo.clear()
        IncidentChangeRegistrar.register(onIncidentChangeListener)
    }

    /**
     * Reverses init: the job, the persisted deadline, alarms, tick consumers, the tracking sets
     * and all three listener registrations.
     */
    @Suppress("DeferredResultUnused")
    private fun shutdown(){
        try {
            waitForSosJob?.takeUnless { it.isCancelled }?.cancel()
        } catch (e: Exception) {
            // a failed cancellation must not stop the shutdown
        }
        waitForSosJob = null
        // abortDeadline runs before contextWeakRef.clear because it needs the context to cancel
        // the alarms; -1 makes it reset the counting id whatever it holds.
        clearCountdownBackup()
        abortDeadline(-1L)
        contextWeakRef.clear()
        countTickRegister.clear()
        incidentsToTrack.clear()
        incidentsAlreadyDispatchedTo.clear()
        GlobalCallbackRegistrar.getInstance()
            .getRegister("SystemStateRegistrar", SystemStateRegistrar::class.java)
            .unregister("StateChangeEvent", onSystemStateChange)
        (GlobalCallbackRegistrar.getInstance()
            .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister)
            .unregister(NFPlugin.NfActions.reportEvent.name, onReportEvent)
        IncidentChangeRegistrar.remove(onIncidentChangeListener)
    }

    /**
     * A saved deadline that passed more than 10 seconds ago is thrown away and its Prefs entry
     * removed. For example, a deadline 5 seconds past is restored, and one 30 seconds past is
     * cleared.
     */
    private fun restoreDeadlineIfNone(context: Context?) {
        if (context != null && TimeCalc.isTimeStampIllegal(deadline)){
            val savedStateJson = Prefs.read(context,COUNTDOWN_SOS_DEADLINE,"")
            val lastSavedState = try {
                // Gson returns null for an empty string and throws on malformed JSON; both cases
                // fall back to the sentinel state.
                gson.fromJson(savedStateJson, SavedState::class.java) ?: NO_SAVED_STATE
            } catch (e:Exception){
                NO_SAVED_STATE
            }
            val restoredDeadline = lastSavedState.deadline
            if (TimeCalc.secSince(restoredDeadline)>10){
                Prefs.clean(context, COUNTDOWN_SOS_DEADLINE)
            } else {
                // The incident id is filled in only if none is set yet, while the deadline is
                // overwritten either way.
                countdownOnIncidentId.compareAndSet(NO_SAVED_STATE.incidentId, lastSavedState.incidentId)
                deadline = restoredDeadline
            }
        }
    }

    /**
     * Replaces the caller's previous registration with a new one and returns a handle, which
     * should be passed back as oldHandle or to unregisterForTicks. The activity is also used as
     * the host for the snooze dialogue.
     */
    fun registerForTicks(
        activity: FragmentActivity,
        onTick: (incidentId: Long, secRemaining: Long, isCounting: Boolean) -> Unit,
        oldHandle: String
    ): String {
        countTickRegister.unregister(oldHandle)
        onReportEvent.activityWeakRef = WeakReference(activity)
        return countTickRegister.register(onTick)
    }

    fun unregisterForTicks(consumerId: String) {
        countTickRegister.unregister(consumerId)
    }

    private fun clearCountdownBackup() {
        contextWeakRef.get()?.also { Prefs.clean(it, COUNTDOWN_SOS_DEADLINE) }
    }

    /**
     * A deadline already in the past is ignored, and nothing happens without a context. This does
     * not set countdownOnIncidentId, so callers set it first; otherwise the refresh loop ends at
     * its first check.
     */
    fun setDeadline(deadline: Long, incidentId: Long = countdownOnIncidentId.get()) {
        if (!TimeCalc.isPast(deadline)) {
            Log.d(LOG_TAG, "setting deadline = " + Date(deadline))
            contextWeakRef.get()?.also { context ->
                alreadyWarnedIncidentIds[incidentId] = WarningState.NONE
                val savedStateJson = gson.toJson(SavedState(incidentId, deadline))
                Prefs.write(context, COUNTDOWN_SOS_DEADLINE, savedStateJson)
                Log.d(LOG_TAG, "Scheduling timer to ${TimeCalc.secTo(deadline)}")

                // Cancels any running refresh job and nulls it first, so that the elvis below
                // launches a fresh loop instead of keeping the old one.
                abortCountdownTimer()

                this.deadline = deadline
                refreshJob = refreshJob ?: JMCoroutines.launch {
                    delay(100)
                    // The loop ends once abortCountdownTimer nulls refreshJob or the counting id
                    // stops being positive.
                    while (refreshJob != null && isCounting) {
                        countdownTickTask(context)
                        delay(REFRESH_PERIOD)
                    }
                }
                // The warning fires one minute early, so a deadline of 12:10:00 gets a warning
                // alarm at 12:09:00; setupAlert skips it if that time has already passed.
                setupAlert(context, AlarmType.WARNING, deadline - 60 * 1000L)
                if (!governedByServer)
                    setupAlert(context, AlarmType.SOS, deadline)
            }
        }
    }

    /**
     * A negative id forces a reset. A positive id clears the countdown only if it still matches,
     * so an abort for an older incident leaves a newer timer running. The job and alarm
     * cancellation after the if runs in both cases.
     */
    @Synchronized private fun abortDeadline(previousIncidentId: Long) {
        Log.d(LOG_TAG, "Aborting for $previousIncidentId")
        clearCountdownBackup()

        if (previousIncidentId < 0 || countdownOnIncidentId.compareAndSet(previousIncidentId, NO_SAVED_STATE.incidentId)) {
            if (previousIncidentId < 0) countdownOnIncidentId.set(NO_SAVED_STATE.incidentId)
            abortCountdownTimer()
            // Runs before deadline becomes -1 because oneLastRefreshForIncidentId reads the
            // deadline at once to compute the time left.
            oneLastRefreshForIncidentId(previousIncidentId)
            deadline = -1
        }
        waitForSosJob?.cancel()
        waitForSosJob = null
        contextWeakRef.get()?.also {
            if (!governedByServer)
                cancelAlert(it, AlarmType.SOS)
            cancelAlert(it, AlarmType.WARNING)
        }
    }

    /**
     * Synchronized on the same monitor as abortDeadline, so the two cannot interleave their cancel
     * and null steps.
     */
    @Synchronized private fun abortCountdownTimer() {
        Log.d(LOG_TAG, "Aborting: isCounting = $isCounting")
        refreshJob?.takeUnless { it.isCancelled }?.cancel()
        refreshJob = null
    }

    /**
     * A past time schedules nothing. Otherwise an exact RTC_WAKEUP alarm is set and, when the
     * server does not govern SOS, also a wakeup call 30 seconds after it; an alarm at T gets a
     * wakeup call at T plus 30 seconds.
     */
    private fun setupAlert(context: Context, alarmType: AlarmType, millis: Long) {
        if (!TimeCalc.isPast(millis)) {
            if (!governedByServer)
                PushNotificationsHelper.requestWakeupCall(
                    context,
                    Date(30 * 1000L + millis),
                    WakeupCallMessage().withPurpose(alarmType.name),
                    alarmType.name
                )
            val pi = pendingIntent(context, alarmType)
            val am = alarmManager
            am?.set(AlarmManager.RTC_WAKEUP, millis, pi)
        }
    }

    private fun cancelAlert(context: Context, alarmType: AlarmType) {
        val am = alarmManager
        am?.cancel(pendingIntent(context, alarmType))
        PushNotificationsHelper.cancelWakeupCall(alarmType.name)
    }

    /**
     * The alarm type id is the request code, so WARNING and SOS get separate pending intents.
     * FLAG_UPDATE_CURRENT reuses the one already there, and cancelAlert rebuilds an equal intent
     * to cancel it.
     */
    private fun pendingIntent(context: Context, alarmType: AlarmType) =
        PendingIntent.getService(
            context,
            alarmType.id,
            Intent(context, ShellService::class.java)
                .setAction(ShellService.WAKE_UP_ACTION)
                .putExtra("WakeyClassExtra", CountdownSLAWakeyHandler::class.java.name)
                .putExtra(COUNTDOWN_SOS_WAKE_UP_REASON, alarmType.name),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * After one second it sends the old incident a final tick, with seconds left clamped at 0 and
     * isCounting read at delivery time. A non-positive id sends nothing.
     */
    private fun oneLastRefreshForIncidentId(previousIncidentId: Long) {
        if(previousIncidentId>0){
            val timeLeft = TimeCalc.secTo(deadline).let {
                if (it<=0) 0L
                else it
            }
            launchUI {
                delay(1000)
                countTickRegister.call(previousIncidentId, timeLeft,isCounting)
            }
        }
    }

    /**
     * Each tick either stops the timer, hands off at expiry, or prepares within the last 10
     * seconds. It then notifies consumers while time remains and requests warnings.
     */
    private fun countdownTickTask(context: Context) {
        val deadlineForIncidentID = countdownOnIncidentId.get()
        if (deadlineForIncidentID <= 0) return

        val secondsLeft = TimeCalc.secTo(deadline)
        if (!isCounting) {
            abortCountdownTimer()
        } else if (secondsLeft <= 0) {
            onTimeVoid(context)
        } else if (secondsLeft <= ADVANCE_TIME_PRE_SOS && !hasCallCentre) {
            PanicModel.getInstance(context)?.findCallCentre()
            VideoFacade().prepareForRecording(context)
            hasCallCentre = true
        } else if (secondsLeft > ADVANCE_TIME_PRE_SOS) {
            hasCallCentre = false
        }

        // Ticks stop once zero is reached, so consumers never receive a zero or negative value
        // from this path.
        if (ticksAreEnabled && secondsLeft > 0) {
            countTickRegister.call( deadlineForIncidentID, secondsLeft, isCounting )
            verboseLog("Incident ${deadlineForIncidentID}, ${secondsLeft} remaining, counting ${isCounting}")
        }
        if(isCounting){
            when {
                // The first-warning window spans two values so that a tick landing on either
                // second triggers it. Final warnings are requested on every tick from 10 seconds
                // down, including after expiry.
                secondsLeft in 59..60 -> onWarningTime(context,WarningState.FIRST_WARNING,deadlineForIncidentID)
                secondsLeft <= 10 -> onWarningTime(context,WarningState.FINAL_WARNINGS,deadlineForIncidentID)
            }
        }
    }

    /**
     * Set and cleared only by countdownTickTask.
     */
    private var hasCallCentre = false

    /**
     * Can be reached early, for example by an alarm. With 1 to 60 seconds left it waits them out,
     * so 5 seconds left means a 5000 ms delay; with more than 60 it gives up, and with zero or
     * less it proceeds at once.
     */
    fun onTimeVoid(context: Context) {
        launchUI {
            val secondsLeft = TimeCalc.secTo(deadline)
            if (secondsLeft in  1..60 ) {
                delay(secondsLeft * 1000)
            } else if (secondsLeft > 60) {
                Log.w(LOG_TAG,"Called for SOS $secondsLeft sec in advance!")
                return@launchUI
            }

            val panicModel = PanicModel.getInstance(context) ?: return@launchUI
            val deadlineForIncidentID = countdownOnIncidentId.get()
            if (deadlineForIncidentID <= 0) {
                return@launchUI
            }
            // In a non-ROUTINE state a repeated expiry for the same incident is dropped; in
            // ROUTINE the id is not recorded at all.
            if (panicModel.state != PanicState.ROUTINE && !sosCalledFor.add(deadlineForIncidentID)){
                return@launchUI
            }
            // Both alarms are cancelled because expiry has been handled here and they must not
            // fire again.
            cancelAlert(context.applicationContext, AlarmType.WARNING)
            if (!governedByServer)
                cancelAlert(context.applicationContext, AlarmType.SOS)

            if (!governedByServer)
                panicModel.also {
                    it.reportWaitingForExternalSos()
                    it.startSosByUser(PanicModel.countDownSource)
                }
            else
                panicModel.reportWaitingForExternalSos()

            abortCountdownTimer()

            // When the SOS was started on the device and the model already has an SOS incident id,
            // no waiting job is started.
            if (!governedByServer && panicModel.sosIncidentId >=0)
                return@launchUI
            // Only one waiting job exists at a time; abortDeadline and onTimeVoidPush null it.
            waitForSosJob = waitForSosJob ?:
                CountDownPanicLauncher(this@CountDownPanicHandler)(context, panicModel)
        }
    }

    /**
     * Handles the server's notice that SOS has started. It stops the local timer and any waiting
     * job, then reports the started SOS for the given incident.
     */
    private fun onTimeVoidPush(context: Context, incidentId: Long) = launchUI {
        verboseLog("Time void push")
        abortCountdownTimer()
        waitForSosJob?.cancel()
        waitForSosJob = null
        PanicModel.getInstance(context)?.reportStartedSos(context, incidentId, true)
        if (!governedByServer)
            Log.w(LOG_TAG, "Got push though it is not governed by the API!")
    }

    /**
     * Returns the id of the first active mission whose last status equals 151, or null if there is
     * none.
     */
    internal fun getPanicIncidentId(): Long? {
        for (incident in ConfigurationStore.instance.userDetails.activeMissions){
            if(incident.userIncidentLastStatus==151)
                return incident.incidentId
        }
        return null
    }

    /**
     * Forces a fresh query. A countdown starts only when the incident asks for SOS after its SLA
     * and has a positive completion time, and the id is set before setDeadline so that the refresh
     * loop runs.
     */
    private fun onIncidentOnScene(incidentId: Long) {
        val incidentModel = query3For(incidentId, true)
        val comp = incidentModel?.incidentSLA?.completionTime ?: NO_SAVED_STATE.deadline
        if (incidentModel != null && incidentModel.activateSOSWhenSLADone && comp > 0) {
            countdownOnIncidentId.set(incidentId)
            setDeadline(comp,incidentId)
            verboseLog("Set deadline to ${TimeCalc.secTo(comp)} for incidentID")
        }
    }

    /**
     * sanitise runs on every call, but the dispatch coroutine starts only the first time an id is
     * added.
     */
    private fun onDispatchedToIncident(context: Context, incidentId: Long) {
        sanitise(incidentId)
        if (incidentsAlreadyDispatchedTo.add(incidentId))
            JMCoroutines.launch { onDispatchedToIncident(incidentId, context) }
    }

    /** Removes deadlines which are aborted */
    private fun sanitise(allowAnyInput: Long) {
        // Builds the relevant ids from filtered active missions and stored incident details, plus
        // the given id if positive. It prunes both sets to those ids and aborts the current
        // countdown if its incident is missing. For example, tracking 5 and 7 with only 5 relevant
        // drops 7.
        val message = mutableListOf("Sanitising")
        val allRelevantIncidentIds =  allowAnyInput.let { toAllow ->
            (ConfigurationStore.instance.userDetails.activeMissions
                .asSequence()
                .filter(UserDetailsStatusFilter)
                .map(UserDetailsIncidentIdMapper) +
                    IncidentDetailsStore.allIncidentDetails
                        .asSequence()
                        .filter(DetailsStoreStatusFilter)
                        .map(DetailsStoreIncidentIdMapper)
                    ).toSet().let { if (toAllow > 0) it + toAllow else it }
        }
        with (allRelevantIncidentIds){
            message.add("relevants:[${joinToString(",")}]")
            incidentsAlreadyDispatchedTo.removeAll(
                incidentsAlreadyDispatchedTo.filter { !contains(it) }
            )
            incidentsToTrack.removeAll(
                incidentsToTrack.filter { !contains(it) }
            )
            val currId = countdownOnIncidentId.get()
            if (currId>0 && !contains(currId)) {
                message.add("removing $currId, not relevant")
                abortDeadline(currId)
            }
        }
        Log.v(LOG_TAG,message.joinToString(" > "))
    }

    /**
     * Always asks for responder settings; forceQuery is passed through to the cached fetcher.
     */
    internal fun query3For(incidentId: Long, forceQuery: Boolean = false): Query3ForIncident? =
        Query3CachedFetcher.instance
            .queryIncidentData(incidentId, Query3CachedFetcher.SettingType.RESPONDER, forceQuery)

    private inner class OnIncidentChangeListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChange(
            eventType: IncidentChangeRegistrar.Event, incidentId: Long, incidentStatus: Int
        ) {
            Log.v(LOG_TAG,"$eventType: $incidentId with $incidentStatus" +
                    """. CurrIncidentId:${countdownOnIncidentId.get()}.""")
            // Status 121 is in both the arrived and aborting sets: with no countdown it starts
            // one, and while counting on that incident it aborts it.
            if(incidentId>0 && incidentsToTrack.contains(incidentId)){
                if (!isCounting && incidentStatus in arrivedToEventStatuses ){
                    onIncidentOnScene(incidentId)
                } else if(incidentStatus in abortingIncidents
                        && countdownOnIncidentId.get() == incidentId){
                    abortDeadline(incidentId)
                }
            }
            // Runs for every event, tracked or not, so that sanitise also sees incidents outside
            // the tracked set.
            contextWeakRef.get()?.also {
                onDispatchedToIncident(it, incidentId)
            }
        }
    }

    private inner class OnSystemStateChange : SystemStateCallback {
        override fun onStateChanged(
            source: Any,
            stateChangeType: String,
            workStatus: SystemState.WorkStatus,
            prepLevel: SystemState.PreparednessLevel
        ) {
            // Any work status outside workStatusesForSLA cancels a running countdown.
            if (isCounting && workStatus !in workStatusesForSLA) {
                val incidentId = countdownOnIncidentId.get()
                Log.d(LOG_TAG, "Aborting incident $incidentId because it is now $workStatus")
                abortDeadline(incidentId)
            }
        }
    }

    /**
     * Returns this so that it can be chained on the instance.
     */
    fun beVerbose (verbose:Boolean = true): CountDownPanicHandler {
        this.verbose = verbose
        return this
    }

    internal fun verboseLog(message: String) {
        if(verbose) Log.v(LOG_TAG,message)
    }

    /**
     * Runs a single tick on demand, outside the refresh loop.
     */
    fun onReminderEvent(context: Context) {
        countdownTickTask(context)
    }

    internal inner class OnReportEvent: JsCallback {

        var activityWeakRef = WeakReference<FragmentActivity>(null)
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            Log.d(LOG_TAG, "JS Report event $requestName with ${requestData.joinToString("\n").obf}")
            // The first argument is expected to be a JsonParser; a missing name defaults to
            // "None", and a null name ends the call.
            val name = (requestData[0] as JsonParser).str("name", "None")
            when {
                name == null -> return
                // The dialogue opens only while counting and while the registered activity is
                // still alive. Labels and minute values pair by position, and the chosen extension
                // goes to confirmReportedDeadline.
                name.equals("SlaClicked", true) && isCounting -> {
                    activityWeakRef.get()?.also { activity ->
                        CountdownSnoozeDialogue.open(
                            activity,
                            R.id.overlayLayout,
                            arrayOf("1m", "2m", "5m", "10m"),
                            arrayOf("1m", "2m", "5m", "10m"),
                            longArrayOf(1L, 2L, 5L, 10L)
                        )
                            .setOnExtensionListener { confirmReportedDeadline(it) }
                    }
                }
            }
        }

        /**
         * Formats the new time as UTC with milliseconds, so 0 becomes 1970-01-01T00:00:00.000Z,
         * and posts it as the completion time of the incident currently being counted down.
         */
        internal fun reportNewSlaToServer(newTime: Long): HttpRetcode {
            val formattedStamp  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(newTime))
            return JsonBuilder (
                "OrgID" to ConfigurationStore.instance.orgId,
                "IncidentID" to countdownOnIncidentId.get(),
                "IncidentDetailsSection" to JsonBuilder (
                    "UpdatePolicy" to 1,
                    "IncidentDetailsData" to JsonBuilder ("IncidentSLA" to JsonBuilder (
                            "CompletionTime" to formattedStamp
                        ))
                )
            ).let {
                val uri = UriComposer()
                    .appendPath("incident/upsert/json/#org/#org")
                    .toString()
                verboseLog("Sending $it")
                // The post runs on the calling thread, and its return code is passed straight back
                // to the caller.
                HttpTransceiver().post(uri, it.toString())
            }
        }
    }

    /**
     * Serialised by Gson into Prefs under COUNTDOWN_SOS_DEADLINE, and read back by
     * restoreDeadlineIfNone.
     */
    private data class SavedState(val incidentId: Long, val deadline: Long)

    private class CountDownRegistrar :
        StrongRegistrar<((incidentId: Long,
                          secRemaining: Long,isCounting: Boolean) -> Unit)>() {
        /**
         * Invokes every registered callee with the same arguments on the calling thread.
         */
        fun call(tickingIncidentId: Long,
                 secRemaining: Long, isCounting:Boolean) = getCallees().forEach{
            it.invoke(tickingIncidentId,secRemaining,isCounting)
        }
    }

    enum class WarningState{
        NONE,
        FIRST_WARNING,
        FINAL_WARNINGS
    }

    /**
     * id serves as the PendingIntent request code, so each type needs a distinct value.
     */
    enum class AlarmType(val id: Int) {
           WARNING(1), SOS(2)
    }

    companion object {
        private const val LOG_TAG = "CountDownPanicModel"
        private const val ADVANCE_TIME_PRE_SOS = 10  // sec preceding SOS
        private const val REFRESH_PERIOD : Long = 1000 // millis

        /**
         * The default incident id is read when the call is made, before the UI coroutine runs the
         * suspending overload.
         */
        fun onWarningTime(context: Context, reason: WarningState, incidentId: Long = instance.countdownOnIncidentId.get()){
            instance.verboseLog("Warning on incident $incidentId because $reason")
            launchUI { onWarningTime(reason, incidentId, context) }
        }
        
        fun onTimeVoidPush(context: Context, incidentId: Long = instance.countdownOnIncidentId.get()) {
            instance.onTimeVoidPush(context, incidentId)
        }

        /**
         * These match the purpose and tag names that setupAlert gives to wakeup calls, so handlers
         * can tell the two alarms apart.
         */
        val ALARM_WARNING_PURPOSE: String get() = AlarmType.WARNING.name
        val TIME_UP_PURPOSE: String get() = AlarmType.SOS.name

        /**
         * Built once on first access; with a single-argument lazy, initialisation is synchronized.
         */
        val instance by lazy(InstanceFactory)

        fun onDispatchedToIncident(context: Context, incidentId: Long) =
            instance.onDispatchedToIncident(context, incidentId)

        fun shutdown() = instance.shutdown()

        private const val COUNTDOWN_SOS_DEADLINE = "CountdownSosDeadline"
        /**
         * -1 in both fields marks that there is no countdown and no deadline.
         */
        private val NO_SAVED_STATE = SavedState(-1L,-1L)
        const val COUNTDOWN_SOS_WAKE_UP_REASON = "CountdownSosWakeupReason"

        internal val relevantStates = setOf(10, 21, 100, 101, 110, 111, 115, 120, 121, 311)
        /**
         * Incident statuses that cancel a countdown on the incident being counted.
         */
        private val abortingIncidents = setOf(200, 201, 250, 251, 252, 253, 300, 301, 20, 121, 115)
        private val arrivedToEventStatuses = setOf(120, 121)
        /**
         * Work statuses under which a countdown may keep running.
         */
        private val workStatusesForSLA = setOf(
            SystemState.WorkStatus.AWAY,
            SystemState.WorkStatus.ROUTINE,
            SystemState.WorkStatus.EN_ROUTE,
            SystemState.WorkStatus.ON_SCENE,
            SystemState.WorkStatus.IN_ESCORT)
    }
}
