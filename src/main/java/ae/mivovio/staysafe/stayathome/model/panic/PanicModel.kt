/*
 * Keeps one process-wide SOS state, a PanicState that moves through values such as ROUTINE,
 * COUNTDOWN, BRACING_FOR_PANIC, MOVING_TO_PANIC, PANIC and MOVING_TO_ROUTINE, and passes each
 * change to weakly held listeners. The user actions (startCountdown, startSosByUser,
 * abortCountdown, abortSos) and the global system state bus both move that state. Server requests
 * for starting and aborting an SOS run as jobs on the model's own coroutine context and sit in two
 * queues, so a newer request cancels older ones. The model also resolves the emergency call centre
 * from the server by location, falls back to the organisation name and a default number, and dials
 * it. Incident id, call centre, default number and dialed incidents persist in Prefs and are
 * restored on construction; getInstance needs a context once, and shutdown releases everything.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager.ExceptionalReasons
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateCallback
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateRegistrar
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.RunnableRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.location.ageMs
import ae.mivovio.staysafe.stayathome.utils.location.isValid
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.telephony.TelephonyUtils
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

import android.content.Context
import android.location.Location

import java.lang.ref.WeakReference
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The constructor is private, so the single instance comes from getInstance and is kept in
 * instanceWithoutInit until shutdown.
 */
class PanicModel private constructor(context: Context) {
    /**
     * Options for one SOS request, passed from startSosByUser to the server call; setSource
     * returns the same object, so the shared companion instances can be built in one expression.
     */
    class SosAttributes {
        internal var source = 1

        fun setSource(source: Int): SosAttributes {
            this.source = source
            return this
        }
    }

    /**
     * Receives the name of each communication event it was subscribed to through
     * registerCommEvents, which covers success, final failure and temporary failure.
     */
    interface CommEventListener {
        fun onCommEvent(event: String)
    }

    /**
     * Repeats the call centre lookup once a location arrives after resolveCallCentre had to run
     * without one. The flag makes this one-shot: compareAndSet(true, false) in onLocation lets
     * only the first location after arming call findCallCentre, and later ones pass until
     * expectLocationWhenAvailable arms it again.
     */
    private inner class LocationHandler : OnLocationListener {
        private val shouldWaitForLocation = AtomicBoolean(false)
        override fun onLocationReported(location: Location) {
        }

        override fun onLocation(location: Location) {
            if (shouldWaitForLocation.compareAndSet(true, false)) {
                findCallCentre()
            }
        }

        /**
         * Arming twice is harmless, because compareAndSet leaves a flag that is already set as it
         * is.
         */
        internal fun expectLocationWhenAvailable() {
            shouldWaitForLocation.compareAndSet(false, true)
        }
    }

    /**
     * Name and number of the dispatch centre; it converts to and from JSON, so the last resolved
     * centre survives restarts in Prefs under CALL_CENTRE_PREF_KEY.
     */
    class CallCentreDetails(var name: String?, var number: String?) : Jsonable {

        /**
         * A centre counts as empty when either part is missing, and findCallCentre then puts a
         * placeholder holding the default number in its place.
         */
        val isEmpty: Boolean
            get() = number.isNullOrEmpty() || name.isNullOrEmpty()

        override fun toString(): String {
            return "CallCentreDetails{" +
                    "name='" + name + '\'' +
                    ", number='" + number + '\'' +
                    '}'
        }

        /**
         * Missing keys become empty strings, so after this call neither field is null.
         */
        override fun fromJson(jsonParser: JsonParser): CallCentreDetails {
            number = jsonParser.str(PHONE_NUMBER, "")
            name = jsonParser.str(CALL_CENTRE_NAME, "")
            return this
        }

        override fun toJson(): JSONObject {
            val ret = JSONObject()
            // In org.json a put with a null value removes the key, so a null name or number is
            // simply left out of the output; any exception is swallowed and the partial object is
            // returned.
            try {
                ret.put(PHONE_NUMBER, number)
                ret.put(CALL_CENTRE_NAME, name)
            } catch (e: Exception) {
            }
            return ret
        }

        /**
         * Overwrites this object's fields in place with the stored JSON, without going through the
         * callCentre setter; the init block calls it on the centre that restoreThePanicState just
         * built.
         */
        internal fun loadFromPrefs(context: Context) {
            fromJson(JsonParser(Prefs.read(context, CALL_CENTRE_PREF_KEY, "")))
        }

        internal fun saveToPrefs(context: Context) {
            val json = toJson().toString()
            Prefs.write(context, CALL_CENTRE_PREF_KEY, json)
        }

        companion object {

            const val CALL_CENTRE_NAME = "CallCentreName"
            const val PHONE_NUMBER = "PhoneNumber"
        }

    }

    /**
     * Outcome callbacks for abortSos; onSuccess and onFailure are reached through onAbortSucceeds
     * and onAbortFails.
     */
    interface AbortSosListener {
        fun onSuccess()
        fun onFailure(message: String)
        fun onSingleFailure(isFatal: Boolean)
    }

    /**
     * Only a weak reference to the application context is kept; most methods that need it return
     * early or skip their work once it has been cleared.
     */
    private val contextRef: WeakReference<Context?>
    /**
     * Configured in init and registered with locationHandler; findCallCentre and startSosByUser
     * read and send locations through it.
     */
    internal val locationFacade: LocationFacade

    var state: PanicState by Delegates.observable(PanicState.ROUTINE) { _, old, new ->
        if (old != new) {
            panicStateRegistrar.call(old, new)
        }
    }
    /**
     * While a forced centre exists, the setter replaces every assigned value with it, so server
     * lookups cannot displace it; e.g. after forceCallCentre("X", "123"), a later
     * resolveCallCentre still leaves X/123.
     */
    var callCentre: CallCentreDetails? = null
        private set(value) {
            field = forcedCallCentreDetails ?: value
        }
    private var forcedCallCentreDetails: CallCentreDetails? = null
    /**
     * Set by abortSos; together with lastAbortedSosAt it feeds isInSosAbortingProcess.
     */
    internal var inSosAbortingProcess = false
    internal var lastAbortedSosAt = 0L
    /**
     * Wall-clock millis at which the current countdown began, -1 before any; e.g. a start at
     * 10,000 gives countdownDeadline 10,000 + 5 * 1000 = 15,000.
     */
    internal var countdownStart = -1L
    internal val panicStateRegistrar = StateChangeRegister()
    private val callCentreRegistrar = RunnableRegistrar()
    private val sosTimer = SafeTimer("PanicTimer")
    /**
     * Dedicated coroutine context on which the start and abort server jobs run; shutdown closes
     * it.
     */
    internal val coroutine = Cor(2, "PanicContext")
    /**
     * Pending abort and start jobs. These are concurrent queues because callers' threads add and
     * cancel jobs while the jobs run on the coroutine context. cancelPendingSendingJobs covers
     * both queues, so launching either kind cancels pending jobs of both kinds.
     */
    internal val abortJobs = ConcurrentLinkedQueue<Job>()
    internal val startJobs = ConcurrentLinkedQueue<Job>()
    /**
     * Nullable so that shutdown can unregister the handler and drop it.
     */
    private var locationHandler: LocationHandler? = LocationHandler()
    /**
     * Delivers communication events to the listeners added by registerCommEvents; its call method
     * gives the event name to each listener subscribed to that name.
     */
    internal val onCommunicationEvent = CommEventRegistrar()
    /**
     * Ids of incidents whose call centre was dialed successfully; saveDialState writes them
     * comma-separated and restoreDialState reads them back.
     */
    private val incidentsEverDialed = HashSet<Long>()
    val isInPanic: Boolean
        get() = state.isPanic
    // Still treated as aborting for a short while after the abort was requested
    val isInSosAbortingProcess: Boolean
        get() = inSosAbortingProcess || TimeCalc.secSince(lastAbortedSosAt) < 3
    /**
     * Uses the same lock as startCountdown, so the state and countdownStart are read together;
     * outside COUNTDOWN the result is -1.
     */
    @get:Synchronized
    val countdownDeadline: Long
        get() = if (state == PanicState.COUNTDOWN) countdownStart + COUNTDOWN_TIME * 1000 else -1
    /**
     * Reads the persisted id only while the state counts as panic; in any other state it returns
     * -1, even when an id is still stored.
     */
    val sosIncidentId: Long
        get() {
            var ret = -1L
            if (isInPanic) {
                ret = Prefs.read(context, LAST_SOS_INCIDENT_ID_PREF_KEY, -1L)
            }
            Log.v(LOG_TAG, "Get SOS with state = $state and incident id $ret")
            return ret
        }
    /**
     * Reads the flag that setPendingPanic writes; it defaults to false when nothing is stored.
     */
    val isPendingPanicActive: Boolean
        get() {
            val ret = Prefs.read(context, PENDING_SOS_IS_CHECKED, false)
            Log.d(LOG_TAG, "Pending SOS " + (if (ret) "is" else "is not") + " active")
            return ret
        }
    /**
     * Nullable so that shutdown can drop it after unregistering it from the system state bus.
     */
    private var systemStateListener: OnSystemStateListener? = OnSystemStateListener()

    val context: Context?
        get() = contextRef.get()

    /**
     * Rebuilds the state from the stored user details during construction. The call centre starts
     * as the organisation name plus the default number, and the model joins the system state bus.
     * When the user is in SOS and no positive incident id is found, the first active mission with
     * IN_PANIC status supplies one; it is persisted and pushed to SystemState and to the incident
     * listeners. The state then becomes PANIC and a call centre lookup starts; without an SOS the
     * state is ROUTINE.
     */
    private fun restoreThePanicState(context: Context) {
        val userDetails = ConfigurationStore.getInstance().userDetails

        callCentre = CallCentreDetails(
            userDetails.organizationName,
            getTheDefaultPhoneNumber(context)
        )
        // The registrar is looked up by name in the global registry and cast with as, which throws
        // if that name maps to another type.
        val systemStateRegistrar = GlobalCallbackRegistrar.getInstance().getRegister(
            "SystemStateRegistrar", SystemStateRegistrar::class.java
        ) as SystemStateRegistrar
        systemStateListener?.let { systemStateRegistrar.register("StateChangeEvent", it) }
        val isInSos = userDetails.isUserInSos()
        if (isInSos) {
            //Check if we can find the incident id.
            var incidentId = sosIncidentId
            if (incidentId <= 0) {
                val activeMissions = userDetails.activeMissions
                val mission = activeMissions
                    .filter { it.userIncidentLastStatus == StatusesInServer.IN_PANIC }
                    .firstOrNull()
                if (mission != null) {
                    incidentId = mission.incidentId
                    Prefs.write(context, LAST_SOS_INCIDENT_ID_PREF_KEY, incidentId)
                    SystemState.instance.setPanic(true, true)
                    panicStateRegistrar.onSosWithIncidentId(incidentId)
                }
            }
            state = PanicState.PANIC
            findCallCentre()
        } else {
            state = PanicState.ROUTINE
        }
    }

    /**
     * Trailing empty pieces are dropped; e.g. "12,34," splits into ["12","34",""] and keeps
     * ["12","34"], while an empty string keeps nothing. A piece that is not a number is stored as
     * -1, and an exception leaves whatever was added before it.
     */
    private fun restoreDialState(context: Context) {
        try {
            val storedIds = Prefs.read(context, INCIDENTS_EVER_DIALED, "")
            val rawIds = storedIds.split(",")
            val lastNonEmpty = rawIds.indexOfLast { it.isNotEmpty() }
            val relevantIds = if (lastNonEmpty < 0) listOf<String>() else rawIds.subList(0, lastNonEmpty + 1)
            relevantIds.forEach { incidentId ->
                val id = incidentId.toLongOrNull() ?: -1
                incidentsEverDialed.add(id)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Writes the whole set each time, in HashSet iteration order.
     */
    private fun saveDialState(context: Context) =
        Prefs.write(context, INCIDENTS_EVER_DIALED, incidentsEverDialed.joinToString(","))

    /**
     * Brings the model in line with the system-wide work status, and acts only when the two
     * disagree about panic. Entering panic needs a positive incident id, taken from the store or
     * else from an IN_PANIC mission; without one, or without a context, nothing changes.
     * reportStartedSos is told not to propagate, because the change came from SystemState. Leaving
     * panic resets the state to ROUTINE, but BRACING_FOR_PANIC is kept, so a wait for an external
     * SOS is preserved.
     */
    fun updateBySystemState(workStatus: SystemState.WorkStatus = SystemState.getWorkStatus()) {
        if ((workStatus == SystemState.WorkStatus.PANIC) != state.isPanic) {
            if (workStatus == SystemState.WorkStatus.PANIC) {
                var incidentId : Long?

                incidentId = sosIncidentId.takeIf { it > 0 }
                if(incidentId == null)
                    incidentId = findIncidentIdFromUserDetails()?.takeIf { it > 0 }
                if (incidentId == null)
                    return
                val context = context ?: return

                reportStartedSos(context, incidentId, false)
                state = PanicState.PANIC
            }
            else if (state != PanicState.BRACING_FOR_PANIC)
                state = PanicState.ROUTINE
        }
    }

    /**
     * Registers the same listener under both events, so it receives state changes as well as
     * incident-id notices and single failures, which StateChangeRegister sends on the incident-id
     * list. Returns this for chaining.
     */
    fun addOnStateChange(onStateChange: IPanicStateListener): PanicModel {
        panicStateRegistrar.register(ON_STATE_CHANGE_EVENT, onStateChange)
        panicStateRegistrar.register(ON_INCIDENT_ID_EXISTS_EVENT, onStateChange)

        return this
    }

    fun removeOnStateChange(onStateChange: IPanicStateListener): PanicModel {
        panicStateRegistrar.unregister(ON_STATE_CHANGE_EVENT, onStateChange)
        panicStateRegistrar.unregister(ON_INCIDENT_ID_EXISTS_EVENT, onStateChange)

        return this
    }

    /**
     * The listener runs after each resolveCallCentre, whether the lookup succeeded or fell back.
     */
    fun addOnCallCentreListener(listener: Runnable) {
        callCentreRegistrar.register(CALL_CENTRE_CHANGE_EVENT, listener)
    }

    fun removeOnCallCentreListener(listener: Runnable) {
        callCentreRegistrar.unregister(CALL_CENTRE_CHANGE_EVENT, listener)
    }


    private fun registerCommEvent(event: String, listener: CommEventListener) {
        onCommunicationEvent.register(event, listener)
    }

    private fun unRegisterCommEvent(event: String, listener: CommEventListener) {
        onCommunicationEvent.unregister(event, listener)
    }

    /**
     * The in-memory user details are always flagged, and when leaving SOS their IN_PANIC mission
     * is deactivated; they are saved to the store only while a context is available.
     */
    internal fun setUserInSosInConfig(sos: Boolean) {
        //Update configuration
        val details = ConfigurationStore.getInstance().userDetails
        setUserInSosInUserDetails(sos)
        val context = context
        if (context != null)
            ConfigurationStore.getInstance().setUserDetails(context, details, true)
    }

    /**
     * Perform any initialization here that requires context
     *
     * @param context
     */
    init {
        // Only the application context is kept. locationHandler is registered before the state is
        // restored, because restoreThePanicState may start findCallCentre, which can arm the
        // handler. loadFromPrefs runs last and overwrites the fields of the centre built during
        // restore with the stored JSON.
        contextRef = WeakReference(context.applicationContext)
        locationFacade = LocationFacade.get(context)
            .setIgnorePolicy(true)
            .setSendMinorChanges(true)
            .setForceCurrentLocation(true)
            .allowRetrospectiveTimeStamps(true)
        locationFacade.registerForLocationUpdates(locationHandler!!)
        restoreThePanicState(context)
        restoreDialState(context)
        callCentre?.loadFromPrefs(context)
    }

    /**
     * Resolves the dispatch centre in the background and returns at once. A missing or empty
     * centre is first replaced by a nameless one with the default number, so a dial in the
     * meantime still has a number. After a fresh readout is triggered, a coroutine uses the best
     * known location if it is younger than the configured age, otherwise it calls
     * bestLocation(3000), and then runs resolveCallCentre.
     */
    fun findCallCentre() : PanicModel {
        val context = context ?: return this
        if (callCentre?.isEmpty != false) {
            callCentre = CallCentreDetails("", getTheDefaultPhoneNumber(context))
        }

        locationFacade.triggerLocationReadoutWithoutSending()

        // Org config 75 holds the maximal age (in minutes) of a location that may be used right away
        val maxAgeNeeded = (ConfigurationStore.getInstance()
            .orgConfigs[OrgConfigs.NOT_RELIABLE_LOCATION_FROM_MOBILE_TIME]?.toLongOrNull() ?: 0)*60*1000
        // e.g. a config of "2" gives 2 * 60 * 1000 = 120,000 ms. A missing or non-numeric config
        // gives 0, so a cached location is never young enough.
        JMCoroutines.launch {
            val oldLocation = locationFacade.bestLocation()
            val location = if((oldLocation!=null)&&(oldLocation.ageMs() < maxAgeNeeded)) oldLocation else locationFacade.bestLocation(3000)
            resolveCallCentre(location)
        }
        return this
    }
    /**
     * Runs in the coroutine and blocks on the HTTP get. The user id is always sent; latitude and
     * longitude are added only for a valid location, and otherwise the handler is armed so that
     * the next location repeats the lookup. On success, missing or empty DisplayName and
     * DispatchPhone (optString yields "") fall back to the organisation name and the default
     * number, and the result is saved to Prefs. On failure the same fallback pair is used without
     * saving.
     */
    private fun resolveCallCentre(location: Location?) {
        val context = context ?: return
        val mobileUserId = ConfigurationStore.getInstance().userId

        val uriBuilder = UriComposer()
            .appendPath("ControlCenter/EmergencyPhone/json/#org/#org")
            .appendQueryParameter("MobileUserID", mobileUserId.toString())

        if (location == null || !location.isValid())
            locationHandler?.expectLocationWhenAvailable()
        else {
            uriBuilder
                .appendQueryParameter("Lat", location.latitude.toString())
                .appendQueryParameter("Long", location.longitude.toString())
        }
        val response = HttpTransceiver().get(uriBuilder.toString())
        if (response.isSuccess) {
            val details = response.dataAsJson
            val myConfig = ConfigurationStore.getInstance()

            val callCentreDetails = CallCentreDetails(
                details.optString("DisplayName").orIfNullOrEmpty(myConfig.userDetails.organizationName),
                details.optString("DispatchPhone").orIfNullOrEmpty(getTheDefaultPhoneNumber(context))
            )
            callCentreDetails.saveToPrefs(context)
            callCentre = callCentreDetails
            Log.silent(LOG_TAG, "Call Centre $callCentre")
        } else {
            callCentre = CallCentreDetails(
                ConfigurationStore.getInstance().userDetails.organizationName,
                getTheDefaultPhoneNumber(context)
            )
        }
        callCentreRegistrar.call(CALL_CENTRE_CHANGE_EVENT)
    }

    /**
     * Works only from ROUTINE. It cancels any earlier countdown task, records the start, moves to
     * COUNTDOWN and schedules a task for 5 * 1000 = 5,000 ms later. When that task runs it starts
     * an SOS with countDownSource, unless the state has left COUNTDOWN by then.
     */
    @Synchronized
    fun startCountdown(): Boolean {
        IncommunicadoManager.setIsInExceptionalState(ExceptionalReasons.SOS, true)
        val success = state == PanicState.ROUTINE
        if (success) {
            cleanupSosTimer()
            countdownStart = System.currentTimeMillis()
            state = PanicState.COUNTDOWN
            sosTimer.schedule(object : TimerTask() {
                override fun run() {
                    // Countdown finished without being aborted - send the SOS
                    if (state == PanicState.COUNTDOWN) {
                        startSosByUser(countDownSource)
                    }
                }
            }, COUNTDOWN_TIME * 1000)
        }
        return success
    }

    /**
     * From MOVING_TO_PANIC or BRACING_FOR_PANIC it also cancels the queued start and abort jobs.
     * From COUNTDOWN only the state changes, so the scheduled task then finds the state is no
     * longer COUNTDOWN and does nothing. Other states, such as PANIC, are left as they are.
     */
    @Synchronized
    fun abortCountdown() {
        state = when (state) {
            PanicState.MOVING_TO_PANIC, PanicState.BRACING_FOR_PANIC -> {
                //USER wants to remove sos - try and stop retries
                cancelPendingSendingJobs()
                PanicState.ROUTINE
            }
            PanicState.COUNTDOWN -> PanicState.ROUTINE
            else -> state
        }
    }

    /**
     * Clears the system-wide panic and the countdown task, but does not change state itself.
     */
    @Synchronized
    internal fun abortCountdownInternal() {
        SystemState.instance.setPanic(false, false)
        cleanupSosTimer()
    }

    /**
     * Allowed only from the states in statesFromWhichPanicStartIsAllowed. The state becomes
     * MOVING_TO_PANIC before the best location is sent and the request launched, and
     * callSosServerApi requires that state. From any other state it returns false and does
     * nothing, so a second tap while sending is ignored.
     */
    @Synchronized
    fun startSosByUser(attributes: SosAttributes = normalSos): Boolean {
        val success = statesFromWhichPanicStartIsAllowed.contains(state)
        if (success)
            state = PanicState.MOVING_TO_PANIC
        if (success) {
            locationFacade.sendBestLocation()
            callSosServerApi(attributes)
        }
        return success
    }

    /**
     * Ignored when the state is already PANIC or the id is not positive.
     */
    @Synchronized
    fun reportStartedSos(
        context: Context, incidentId: Long,
        propagateToSystemState: Boolean = true
    ) {
        if (state != PanicState.PANIC && incidentId > 0) {
            applyIncidentIdPanic(context, incidentId, propagateToSystemState)
        }
    }

    /**
     * e.g. ROUTINE with true becomes BRACING_FOR_PANIC, and BRACING_FOR_PANIC with false becomes
     * ROUTINE; every other combination keeps the state.
     */
    @Synchronized
    fun reportWaitingForExternalSos(bracingForSos: Boolean = true) {
        state = when {
            state == PanicState.ROUTINE && bracingForSos -> PanicState.BRACING_FOR_PANIC
            state == PanicState.BRACING_FOR_PANIC && !bracingForSos -> PanicState.ROUTINE
            else -> state
        }
    }

    /**
     * also runs before the assignment, so the setter sees the updated override. A null number
     * clears the override and sets callCentre to null, ignoring the name. A non-null number stores
     * the pair as the override, which the setter then returns for this and all later assignments
     * until it is cleared.
     */
    fun forceCallCentre(name: String?, number: String?) {
        if (number == null)
            callCentre = null.also { forcedCallCentreDetails = null }
        else
            callCentre = CallCentreDetails(name, number).also { forcedCallCentreDetails = it }
    }

    /**
     * Dials the centre's number, or the default number if the centre has none, and does nothing if
     * both are empty. An incident that already has a successful dial is skipped, so repeated calls
     * during one SOS dial once. Only a successful dial with a positive id is recorded and
     * persisted, so with id -1, outside panic, every call dials.
     */
    fun dialEmergencyNumber(fromContext: Context? = null) {
        val incidentId = sosIncidentId
        val context = fromContext ?: context
        if (context == null)
            return
        if (incidentId >= 0 && incidentsEverDialed.contains(incidentId)) {
            return
        }
        val number = callCentre?.number.orIfNullOrEmpty(getTheDefaultPhoneNumber(context))
        if (number.isNotEmpty()) {
            val success = TelephonyUtils.dial(context, number)
            if (success && incidentId > 0) {
                incidentsEverDialed.add(incidentId)
                saveDialState(context)
            }
        }
    }

    /**
     * Called before a new countdown and by abortCountdownInternal, so that no earlier countdown
     * task stays on sosTimer.
     */
    @Synchronized
    private fun cleanupSosTimer() {
        sosTimer.purge()
        sosTimer.cancelTasks()
    }

    /**
     * The org config wins and is copied into Prefs whenever it differs, so the last known number
     * stays available if the config later lacks it. With no config value the stored number is
     * returned, which is empty if none was ever stored.
     */
    private fun getTheDefaultPhoneNumber(context: Context): String {
        // if we store the emergency number with the rest of the organisation call centre numbers
        val returnedPhoneNumber = ConfigurationStore.getInstance().orgConfigs[OrgConfigs.DEFAULT_EMERGENCY_NUMBER]
        val phoneNumberFromSharedPrefs = Prefs.read(context, DEFAULT_EMERGENCY_PHONE_NUMBER, "")
        if (returnedPhoneNumber.isNullOrEmpty())
            return phoneNumberFromSharedPrefs
        // update in case we have any discrepancy
        if (returnedPhoneNumber != phoneNumberFromSharedPrefs)
            Prefs.write(context, DEFAULT_EMERGENCY_PHONE_NUMBER, returnedPhoneNumber)
        // and return it if valid
        return returnedPhoneNumber
    }

    /**
     * Acts only in MOVING_TO_PANIC and only while a context exists. It cancels all pending start
     * and abort jobs, drops the completed start jobs, then runs the request through the
     * two-argument overload of the same name.
     */
    private fun callSosServerApi(attributes: SosAttributes) {
        if (state != PanicState.MOVING_TO_PANIC)
            return
        val context = context
        if (context != null) {
            cancelPendingSendingJobs()
            //Clear finished jobs
            startJobs.removeAll { it.isCompleted }
            //launch a new one: POST with retries (SosServerApi.kt), listed before it starts
            val job = coroutine.scope.launch(start = CoroutineStart.LAZY) {
                callSosServerApi(context, attributes)
            }
            startJobs.add(job)
            job.start()
        }
    }

    /**
     * The id is written before the state becomes PANIC, and state listeners run synchronously, so
     * sosIncidentId already returns the new id inside their onPanic. After that it optionally
     * pushes panic to SystemState, saves the user as in SOS, and notifies the incident listeners.
     */
    internal fun applyIncidentIdPanic(context: Context, incidentId: Long, propagateToSystemState: Boolean = true) {
        if (incidentId <= 0) {
            Log.w(LOG_TAG, "Reported panic but with a -1 incident")
            return
        }
        Prefs.write(context, LAST_SOS_INCIDENT_ID_PREF_KEY, incidentId)
        state = PanicState.PANIC
        if (propagateToSystemState)
            SystemState.instance.setPanic(true, true)
        //Update configuration
        val details = ConfigurationStore.getInstance().userDetails
        details.setUserInSos(true)
        ConfigurationStore.getInstance().setUserDetails(context, details, true)
        panicStateRegistrar.onSosWithIncidentId(incidentId)
    }

    /**
     * The abort flag and its time are set first, so isInSosAbortingProcess is true at once.
     * Pending start and abort jobs are cancelled before the new abort job launches, so only the
     * newest request keeps running. Without a context no request is sent.
     */
    fun abortSos(abortPassword: String, abortSosListener: AbortSosListener?) {
        inSosAbortingProcess = true
        lastAbortedSosAt = TimeCalc.currMs()
        // The state moves away from panic right away. ROUTINE is reached only after the server
        // confirms.
        state = PanicState.MOVING_TO_ROUTINE
        val context = context
        if (context != null) {
            cancelPendingSendingJobs()
            //Clear finished jobs
            abortJobs.removeAll { it.isCompleted }
            // POST with the password and retries (AbortSosRequest.kt), which also ends the
            // aborting process. The job is listed before it starts: its first trial stops when none is.
            val job = coroutine.scope.launch(start = CoroutineStart.LAZY) {
                abortSosRequest(this@PanicModel, abortPassword, abortSosListener, context)
            }
            abortJobs.add(job)
            job.start()
        }
    }

    /**
     * Calls cancel on every queued job of both kinds. Cancelled jobs count as completed once they
     * finish, so the isCompleted filters remove them at the next launch.
     */
    private fun cancelPendingSendingJobs() {
        val cancelAndDrain: (Job) -> Unit = { it.cancel() }
        abortJobs.processAll(cancelAndDrain)
        startJobs.processAll(cancelAndDrain)
    }

    internal fun onAbortFails(abortSosListener: AbortSosListener?, msg: String) {
        abortSosListener?.onFailure(msg)
    }

    /**
     * Resets the stored incident id to -1, so sosIncidentId yields -1 even while the state still
     * counts as panic. It then tells the caller and lifts the SOS exceptional state; the state
     * itself is not changed here.
     */
    internal fun onAbortSucceeds(abortSosListener: AbortSosListener?) {
        Prefs.write(context, LAST_SOS_INCIDENT_ID_PREF_KEY, -1L)
        abortSosListener?.onSuccess()
        IncommunicadoManager.setIsInExceptionalState(ExceptionalReasons.SOS, false)
    }

    /**
     * Returns the incident of the first active mission whose last status is IN_PANIC, or null when
     * there is none.
     */
    private fun findIncidentIdFromUserDetails() : Long? {
        val activeMissions = ConfigurationStore.getInstance().userDetails.activeMissions
        val mission = activeMissions
            .filter { it.userIncidentLastStatus == StatusesInServer.IN_PANIC }
                .firstOrNull()
        return mission?.incidentId
    }

    // Find the incident of the active SOS mission
    internal fun findCurrentPanicIncident(): Long? {
        val activeMissions = ConfigurationStore.getInstance().userDetails.activeMissions
        val mission = activeMissions
            .filter { it.userIncidentLastStatus == StatusesInServer.IN_PANIC }
            .firstOrNull()
        return mission?.incidentId
    }

    /**
     * Stores the flag that isPendingPanicActive reads and returns this for chaining.
     */
    fun setPendingPanic(set: Boolean): PanicModel {
        Prefs.write(context, PENDING_SOS_IS_CHECKED, set)
        return this
    }

    /**
     * Subscribes the listener to all three communication events; each event later reaches
     * onCommEvent with its own name.
     */
    fun registerCommEvents(listener: CommEventListener) {
        registerCommEvent(COMMUNICATION_EVENT_SUCCESS, listener)
        registerCommEvent(COMMUNICATION_EVENT_FINAL_FAILURE, listener)
        registerCommEvent(COMMUNICATION_EVENT_TEMPORARY_FAILURE, listener)
    }

    fun unRegisterCommEvents(listener: CommEventListener) {
        unRegisterCommEvent(COMMUNICATION_EVENT_SUCCESS, listener)
        unRegisterCommEvent(COMMUNICATION_EVENT_FINAL_FAILURE, listener)
        unRegisterCommEvent(COMMUNICATION_EVENT_TEMPORARY_FAILURE, listener)
    }

    /**
     * Setting ROUTINE already clears the exceptional state through StateChangeRegister.call. The
     * explicit clear below also covers a state that was already ROUTINE, where no change is
     * notified.
     */
    fun userIsNotInSos() {
        state = PanicState.ROUTINE
        setUserInSosInConfig(false)
        //-------------------------------------------------------------------------------------
        // Incommunicado - If the user is not in SOS, no need for the reason...
        //-------------------------------------------------------------------------------------
        IncommunicadoManager.setIsInExceptionalState(ExceptionalReasons.SOS, false)
    }

    /**
     * Forwards only the work status to updateBySystemState; source, event name and preparedness
     * level are ignored.
     */
    private inner class OnSystemStateListener : SystemStateCallback {
        override fun onStateChanged(
            source: Any,
            eventName: String,
            workStatus: SystemState.WorkStatus,
            preparednessLevel: SystemState.PreparednessLevel
        ) {
            updateBySystemState(workStatus)
        }
    }

    internal class StateChangeRegister : WeakRegister<IPanicStateListener>(true)
    {
        /**
         * For each listener of the state-change event, onStateChange runs first and then the
         * callback for the target state; any other target, such as MOVING_TO_PANIC, gets only
         * onStateChange. After all listeners have run, the SOS exceptional state is cleared on
         * ROUTINE and set on COUNTDOWN, MOVING_TO_PANIC or PANIC. Other targets, such as
         * MOVING_TO_ROUTINE after abortSos, leave it unchanged until ROUTINE is reached.
         */
        fun call(from: PanicState, to: PanicState) {
            if (from != to) {
                for (cb in getCallees(ON_STATE_CHANGE_EVENT)) {
                    cb.onStateChange(from, to)
                    when(to)
                    {
                        // Listener callbacks run once for each registered listener.
                        PanicState.ROUTINE -> {
                                                cb.onIdle(from)
                                              }
                        PanicState.COUNTDOWN -> cb.onCountdown(from)
                        PanicState.PANIC -> cb.onPanic(from)
                        PanicState.BRACING_FOR_PANIC ->    cb.onBraceForPanic()
                        else -> {/*Do nothing*/}
                    }
                }
                if (to == PanicState.ROUTINE) {
                    //-------------------------------------------------------------------------------------
                    // Incommunicado - Back to routine, no need to remain in exceptional state...
                    //-------------------------------------------------------------------------------------
                    IncommunicadoManager.setIsInExceptionalState(ExceptionalReasons.SOS, false)
                }
                if (setOf(PanicState.COUNTDOWN,PanicState.MOVING_TO_PANIC,PanicState.PANIC).contains(to))
                {
                    //-------------------------------------------------------------------------------------
                    // Incommunicado - Whenever we are in the process (or after) of sending SOS,
                    //                 we're in an exceptional state
                    //-------------------------------------------------------------------------------------
                    IncommunicadoManager.setIsInExceptionalState(ExceptionalReasons.SOS, true)
                }
            }
        }

        internal fun onSosWithIncidentId(incidentId: Long) =
            getCallees(ON_INCIDENT_ID_EXISTS_EVENT).forEach { it.sosWithIncidentId(incidentId) }

        /**
         * Sent on the incident-id list, which addOnStateChange fills with the same listeners as
         * the state-change list.
         */
        fun onSingleFailureActivatingSOS(failCounter: Int, boundForState: PanicState) {

            getCallees(ON_INCIDENT_ID_EXISTS_EVENT).forEach { it.onSingleFailure(failCounter, boundForState) }

        }

    }

    /**
     * Keeps one weakly held list per event name; call notifies only the listeners of the given
     * name.
     */
    internal class CommEventRegistrar : WeakRegister<CommEventListener>() {
        fun call(event: String) {
            for (cb in getCallees(event))
                cb.onCommEvent(event)
        }
    }

    companion object {
        const val LOG_TAG = "PanicModel"

        //Prefs
        private const val PENDING_SOS_IS_CHECKED = "PendingSosIsChecked"
        private const val LAST_SOS_INCIDENT_ID_PREF_KEY = "LastSosIncidentIdPrefKey"
        private const val INCIDENTS_EVER_DIALED = "IncidentsEverDialed"

        private const val ON_STATE_CHANGE_EVENT = "OnStateChange"
        private const val ON_INCIDENT_ID_EXISTS_EVENT = "OnIncidentIdExistsEvent"

        private const val CALL_CENTRE_CHANGE_EVENT = "CallCentreChangeEvent"
        private const val CALL_CENTRE_PREF_KEY = "CallCentrePrefKey"
        private const val DEFAULT_EMERGENCY_PHONE_NUMBER = "PhoneNumber"

        private const val COMMUNICATION_EVENT_SUCCESS = "CommunicationSuccess"
        private const val COMMUNICATION_EVENT_FINAL_FAILURE = "FinalFailure"
        const val COMMUNICATION_EVENT_TEMPORARY_FAILURE = "TempFailure"

        /**
         * Can be read without a context; it is null until getInstance has built the model, and
         * again after shutdown.
         */
        var instanceWithoutInit: PanicModel? = null
            @Synchronized get
            private set

        /**
         * Builds the model on the first call that brings a context, and calls with null before
         * that return null. Because it is synchronized on the companion, two first callers cannot
         * build two models.
         */
        @Synchronized
        fun getInstance(context: Context?): PanicModel? {
            return instanceWithoutInit ?: if (context != null) PanicModel(context).apply {
                instanceWithoutInit = this
            } else null
        }

        /**
         * Countdown length in seconds; the timer and countdownDeadline multiply it by 1000.
         */
        private const val COUNTDOWN_TIME = 5L

        internal fun generateUrlForSosReport(): String {
            return UriComposer()
                .appendPath("Incident/Upsert/json/#org/#org")
                .toString()
        }

        /**
         * Shared attribute objects: an SOS started by the countdown uses source 5, a direct one
         * keeps the default of 1. They are mutable, so a setSource call on either one changes
         * every later request that uses it.
         */
        val countDownSource: SosAttributes = SosAttributes().setSource(5)

        val normalSos: SosAttributes = SosAttributes()

        /**
         * Tears down in order: cancels pending jobs, leaves the system state bus, clears all state
         * and call centre listeners, stops the timer and then the coroutine context. An exception
         * ends that block but not the steps after it. The dial record is then removed from Prefs
         * while a context exists, so a new model dials again, the location handler is dropped, and
         * the singleton is cleared so the next getInstance builds a fresh model.
         */
        @Synchronized
        fun shutdown() {
            instanceWithoutInit?.let {
                try {
                    //Quit threads and disconnect from system state bus
                    it.cancelPendingSendingJobs()
                    val systemStateRegistrar = GlobalCallbackRegistrar.getInstance()
                        .getRegister(
                            "SystemStateRegistrar",
                            SystemStateRegistrar::class.java
                        ) as SystemStateRegistrar
                    systemStateRegistrar.unregister(
                        "StateChangeEvent",
                        it.systemStateListener
                    )
                    //Unregister from callbacks
                    WeakRegister.clear(it.panicStateRegistrar)
                    WeakRegister.clear(it.callCentreRegistrar)
                    it.panicStateRegistrar.clear()
                    it.callCentreRegistrar.clear()
                    it.sosTimer.stop()
                    //Clear all
                    it.systemStateListener = null
                    it.coroutine.shutdown()
                } catch (e: Exception) {
                }
                it.context?.let {ctx->
                    Prefs.clean(ctx, INCIDENTS_EVER_DIALED)
                    LocationFacade.unregisterForLocationUpdates(it.locationHandler)
                }
                it.locationHandler = null
            }
            instanceWithoutInit = null
            Log.v(LOG_TAG, "Panic Model shutdown completed")
        }

        /**
         * Changes only the in-memory user details and leaves saving to callers. When leaving SOS,
         * the first IN_PANIC mission is marked inactive and WAS_IN_PANIC, so later lookups for
         * IN_PANIC no longer find it.
         */
        fun setUserInSosInUserDetails(sos: Boolean) {
            val details = ConfigurationStore.getInstance().userDetails
            details.setUserInSos(sos)
            val activeMissions = details.activeMissions
            if (!sos) {
                //Deactivate the active user sos mission, if exists
                val mission = activeMissions.firstOrNull { it.userIncidentLastStatus == StatusesInServer.IN_PANIC }
                if (mission != null) {
                    mission.isActiveInIncidentStatus = false
                    mission.userIncidentLastStatus = StatusesInServer.WAS_IN_PANIC
                }
            }
        }

        /**
         * The states from which startSosByUser may begin a new SOS.
         */
        private val statesFromWhichPanicStartIsAllowed: Set<PanicState> by lazy {
            setOf(PanicState.ROUTINE, PanicState.COUNTDOWN, PanicState.BRACING_FOR_PANIC)
        }
    }
}
