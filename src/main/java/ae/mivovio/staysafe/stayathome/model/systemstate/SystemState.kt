package ae.mivovio.staysafe.stayathome.model.systemstate

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.UpsertAggregator
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.TransactionCallbacks
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.location.isValid
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.location.Location

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Holds the user's work status and preparedness level, persists both to Prefs, reports the level
 * to the server and raises STATE_CHANGE_EVENT / STATE_APPLY_FAILS through the registrar.
 */
class SystemState {

    private val onNetworkConnectivityListener = NetworkConnectivityListener()
    var registrar: SystemStateRegistrar? = null
        private set
    /**
     * The user's current status.
     */
    private var workStatus = WorkStatus.ROUTINE
    /**
     * The user's preparedness level.
     */
    private var preparednessLevel = PreparednessLevel.ONLINE
    /**
     * INTERNAL: Used to save and restore a WorkState after panic
     * eliminates itself.
     */
    private var workStatusBeforePanic = WorkStatus.ROUTINE
    private var contextWeakReference: WeakReference<Context>? = null
    private var permissionResolver: PermissionProfileResolver? = null

    private val isInitialised = AtomicBoolean(false)
    /**
     * Indicates if the user is currently in escort.
     */
    private var inEscort = false
    /**
     * Signals that system state is being set due to emergency panic
     */
    private val prioritySos = AtomicBoolean(false)

    private val context: Context?
        get() {
            val contextWeakReference = contextWeakReference ?: return null
            return contextWeakReference.get()
        }

    fun isActiveRoutine(): Boolean {
        // Without initialisation the resolver is null and this is false. Either permission flag
        // alone makes it true.
        return permissionResolver?.isResponderRoleEnabled() ?: false ||
                permissionResolver?.isActiveRescuePermission() ?: false
    }

    @Synchronized private fun setWorkStatus(newStatus: WorkStatus) {
        // An unchanged status returns early, so nothing is persisted, reported or raised.
        if (workStatus == newStatus) {
            return
        }
        // While prioritySos is set, ordinary status changes are dropped. setPanic(false, false)
        // clears the flag first so the restore through backToPrePanic can go through.
        if (!prioritySos.get()) {
            setWorkStatusInternal(newStatus, true)
        }
    }

    /**
     * Sets InEscort status.
     * @param inEscort to enable/disable inEscort flag
     * @return this object (fluid style)
     */
    fun setInEscort(inEscort: Boolean): SystemState {
        this.inEscort = inEscort
        // The refresh recomputes the status including IN_ESCORT. When offline it returns early, so
        // the flag takes effect on a later refresh.
        refreshPreparednessLevelAndWorkStateFromConfig()
        return this
    }

    /**
     * Sets the current preparedness level and informs the server.
     * @param preparednessLevel to set
     */
    @JvmOverloads
    fun setPreparednessLevel(preparednessLevel: PreparednessLevel,
                             explicitLocation: Location? = null) {
        // apply receives the requested level, not the field just set. apply then does its own
        // OFFLINE downgrade based on canCommunicateNow.
        this.preparednessLevel = if (IncommunicadoManager.canCommunicateOnRoutine(context)) preparednessLevel else PreparednessLevel.OFFLINE
        Log.d(LOG_TAG, "Prep From setter = $preparednessLevel")
        apply(workStatus, preparednessLevel, explicitLocation, true)
    }

    fun initIfNeeded(context: Context): SystemState? {
        // When not logged in, the saved level is dropped and null is returned with no
        // initialisation.
        if (!LifeCycleShell.loggedInCriterion(context)) {
            Prefs.remove(context, SAVED_PREPAREDNESS_LEVEL)
            return null
        }
        // Runs once per instance. After shutdown, a new instance initialises again.
        if (isInitialised.compareAndSet(false, true)) {
            // Saved PL is checked before preparedness level is set for the first time
            val splAbsent = !Prefs.has(context, SAVED_PREPAREDNESS_LEVEL)
            permissionResolver = PermissionProfileResolver()
            val canCommunicate = IncommunicadoManager.canCommunicateNow(context)
            // Only the application context is kept, and only weakly. The context getter returns
            // null once it is collected.
            contextWeakReference = WeakReference(context.applicationContext)
            // valueOf throws if the stored name is not a WorkStatus constant.
            workStatus = WorkStatus.valueOf(
                    Prefs.read(context, SAVED_WORK_STATUS, WorkStatus.ROUTINE.name)
            )
            preparednessLevel = if (canCommunicate) {
                PreparednessLevel.valueOf(
                        Prefs.read(context, SAVED_PREPAREDNESS_LEVEL,
                                PreparednessLevel.ONLINE.name))
            } else {
                PreparednessLevel.OFFLINE
            }
            // The cast throws if the registered object is not a SystemStateRegistrar.
            registrar = GlobalCallbackRegistrar.getInstance().getRegister(
                    "SystemStateRegistrar",
                    SystemStateRegistrar::class.java) as SystemStateRegistrar
            Log.d(LOG_TAG, "Prep Init = $preparednessLevel")
            NetworkConnectivityManager.getInstance(context)
                    .addListener(onNetworkConnectivityListener)
            if (canCommunicate) {
                if (splAbsent) {
                    reportPreparednessLevelToTheServer(PreparednessLevel.ONLINE, null)
                } else {
                    refreshPreparednessLevelAndWorkStateFromConfig()
                }
            }
        }
        return this
    }

    /**
     * Sets the internal 'panic' indicator (set if 'panic' is the current state).
     * @param panic to set
     */
    @Synchronized fun setPanic(panic: Boolean, force: Boolean) {
        prioritySos.set(force)
        if (panic) {
            // Entering panic persists the status and notifies listeners but never reports to the
            // server from here.
            setWorkStatusInternal(WorkStatus.PANIC, false)
        } else {
            backToPrePanic()
        }
    }

    private fun setWorkStatusInternal(newStatus: WorkStatus, andInformServer: Boolean) {
        workStatus = newStatus
        apply(workStatus, preparednessLevel, null, andInformServer)
    }

    /**
     * Back to the status as it was before the user entered panic.
     */
    private fun backToPrePanic() {
        if (workStatus == WorkStatus.PANIC) {
            setWorkStatus(workStatusBeforePanic)
        }
    }

    /**
     * Sets completely new state in the UI and preferences.
     * @param workStatus
     * @param preparednessLevel
     */
    private fun apply(workStatus: WorkStatus,
                      preparednessLevel: PreparednessLevel,
                      explicitLocation: Location?,
                      andInformServer: Boolean) {
        // Before init, or once the weakly held context is gone, the state is neither persisted nor
        // raised.
        val ctx: Context = this.context ?: return
        val canCommunicate = IncommunicadoManager.canCommunicateNow(ctx)
        // With no connectivity, nothing is sent and OFFLINE is what gets persisted and raised,
        // whatever level was requested.
        @Suppress("NAME_SHADOWING") val andInformServer = andInformServer && canCommunicate
        @Suppress("NAME_SHADOWING") val preparednessLevel = if (canCommunicate) {
            preparednessLevel
        } else {
            PreparednessLevel.OFFLINE
        }
        // Do not mess with state before panic so it can always be recovered to
        if (workStatus != WorkStatus.PANIC) {
            workStatusBeforePanic = workStatus
        }
        Log.d(LOG_TAG, "applying (${workStatus.name}, ${preparednessLevel.name})" +
                if (andInformServer) " INFORMING SERVER" else ".")
        Prefs.write(ctx, SAVED_WORK_STATUS, workStatus.name)
        // On the server path, Prefs and user details change only later, in onUpsert, once the
        // result is known.
        if (andInformServer) {
            reportPreparednessLevelToTheServer(preparednessLevel, explicitLocation)
        } else {
            Prefs.write(ctx, SAVED_PREPAREDNESS_LEVEL, preparednessLevel.name)
            // Don't just overwrite entire object, retain what's not been updated
            val userDetails: UserDetails = ConfigurationStore.getInstance().userDetails
            userDetails.availabilityId = preparednessLevelToStatusId(preparednessLevel)
            ConfigurationStore.getInstance().setUserDetails(ctx, userDetails, true)
        }
        registrar?.call(STATE_CHANGE_EVENT,
                this, workStatus, preparednessLevel)
    }

    /* Report new preparedness level (availability status) and upsert user's details
     * to the Server.
     * Composed upsert JSON is posted to the server and a handler of its response is set.
     * On success, it shall update Prefs and UI.
     * On failure:
     *   Information displayed on the UI shall be 'corrected' (rolled back)
     *   to the last known value..
     *
     * @param pl Desired preparedness level.
     */
    private fun reportPreparednessLevelToTheServer(pl: PreparednessLevel?,
                                                   explicitLocation: Location?) {
        // A null level reports nothing and changes no state.
        if (pl == null) {
            Log.printStackTrace(LOG_TAG, "BAD PREPAREDNESS LEVEL")
            return
        }
        JobManager.submit(object : Runnable {
            override fun run() {
                // Set up request parameters to be sent to the server
                val upsertJson = composePreparednessLevelJson(pl,
                        ConfigurationStore.getInstance(), explicitLocation)
                Log.v(LOG_TAG, "Report preparedness $pl to the server")
                val handle = UpsertAggregator.oneHandle
                if (handle != null) {
                    val withJson = handle.addJson(upsertJson)
                    if (withJson != null) {
                        val withCallbacks = withJson.addCallbacks(object : TransactionCallbacks {
                            override fun onSuccess(retcode: HttpRetcode) {
                                onUpsert(retcode, pl)
                            }

                            override fun onSingleError(error: HttpRetcode): Boolean {
                                return false
                            }

                            override fun onFinalError(error: HttpRetcode) {
                                onUpsert(error, pl)
                            }
                        })
                        if (withCallbacks != null) {
                            // A non-null commit means the aggregated upsert took the request. Any
                            // null along this chain falls through to a direct post.
                            if (withCallbacks.commit(LOG_TAG) != null) {
                                return
                            }
                        }
                    }
                }
                // No aggregated upsert available; post the request directly
                val retcode = HttpTransceiver().post(UriComposer.upsertUserUrl(), upsertJson.toString())
                onUpsert(retcode, pl)
            }
        })
    }

    internal fun onUpsert(retcode: HttpRetcode, pl: PreparednessLevel?) {
        Log.d(LOG_TAG, "Upsert result success=" + retcode.isSuccess + " prep = " + pl)
        // Must check for pl being null
        if (pl != null) {
            if (retcode.isSuccess) {
                // On success, update Prefs and UI
                Prefs.write(context, SAVED_PREPAREDNESS_LEVEL, pl.name)
                apply(getWorkStatus(), pl, null, false)
                registrar?.call(STATE_CHANGE_EVENT,
                        this, getWorkStatus(), pl)
            } else {
                // On failure rollback state to last know good
                try {
                    // The fallback is the last level persisted by a local apply or a successful
                    // upsert, or ONLINE if none is stored. An unknown stored name throws; that is
                    // caught, and the server refresh below still runs.
                    val lastKnownGood = PreparednessLevel.valueOf(
                            Prefs.read(context, SAVED_PREPAREDNESS_LEVEL, PreparednessLevel.ONLINE.name))
                    apply(getWorkStatus(), lastKnownGood, null, false)
                    registrar?.call(STATE_APPLY_FAILS,
                            this, getWorkStatus(), pl)
                } catch (e: Exception) {
                    /* Discard */
                }
                // If we got a network failure with the upsert, we don't know the actual, current
                // preparednessLevel that the server has; we may have failed in sending it
                refreshAvailabilityIdFromTheServer()
            }
        }
    }

    /**
     * Minutiae of composing an upsert JSON message extracted out to a separate
     * method for ease of maintenance and use in scenarios involving batching upserts.
     * @param pl The preparedness level to use
     * @param cfg Configuration store to use
     * @param explicitLocation A location that shall be saved (if set) as the user's
     * position. Although it can be set to null! In which case nothing shall be saved.
     * @return JSONObject reference, upsert ready at 'User' granularity (not any outer
     * containers),
     */
    internal fun composePreparednessLevelJson(pl: PreparednessLevel?,
                                              cfg: ConfigurationStore,
                                              explicitLocation: Location?): JSONObject {
        val userId = cfg.getUserId()
        // Maps ONLINE, OFFLINE and STATIC to 1, 2 and 3. A null level maps to -1 and is rejected
        // with an exception.
        val statusId = preparednessLevelToStatusId(pl).toLong()
        if (statusId < 0) {
            Log.e(LOG_TAG, "Preparedness level $pl is illegal")
            throw RuntimeException("BAD INPUT")
        }
        val jb = JsonBuilder("UserId" to userId, "StatusId" to statusId)
        if (explicitLocation != null && explicitLocation.isValid()) {
            jb.add("LocationLongtitude" to explicitLocation.longitude,
                    "LocationLatitude" to explicitLocation.latitude)
        }
        // Shape: {"UpdatePolicy":1,"User":{"UserId":..,"StatusId":..}}. The two location keys are
        // added only for a non-null, valid location.
        return JsonBuilder("UpdatePolicy" to 1,
                "User" to jb).get()
    }

    /**
     * This method simply retrieves the user details
     * from the server and then refreshes the state from them.
     */
    internal fun refreshAvailabilityIdFromTheServer() {
        val ctx: Context? = context
        if (ctx == null || !IncommunicadoManager.canCommunicateNow(ctx)) {
            return
        }
        UserDetailsFetcher().setTransactionCallbacks(object : TransactionCallbacks {
            override fun onSingleError(error: HttpRetcode): Boolean {
                return false
            }

            override fun onFinalError(error: HttpRetcode) {
            }

            override fun onSuccess(retcode: HttpRetcode) {
                refreshPreparednessLevelAndWorkStateFromConfig()
            }
        }).deferredRefreshUserDetails(ctx)
    }

    fun reportMissionStatusChange(missionId: Long,
                                  statusId: Int,
                                  reportToServer: Boolean = false) {
        val userDetails = ConfigurationStore.getInstance().userDetails
        for (mission in userDetails.activeMissions) {
            if (mission.incidentId == missionId) {
                mission.userIncidentLastStatus = statusId
            }
        }

        val oldWorkStatus = workStatus
        // Mission statuses are changed in place on the stored user details. apply runs only if the
        // aggregate status changes, and reports to the server only when asked.
        workStatus = aggregateWorkStatusFromMissions(userDetails)
        if (workStatus != oldWorkStatus) {
            apply(workStatus, preparednessLevel, null, reportToServer)
        }
    }

    /**
     * Takes a UserDetails object filled from the server, sets a ceiling status
     * for the user and applies to the system.
     */
    fun refreshPreparednessLevelAndWorkStateFromConfig(): Boolean {
        val ctx: Context = context ?: return false
        if (!IncommunicadoManager.canCommunicateNow(ctx)) {
            // apply sees canCommunicateNow is false, so this persists OFFLINE locally without
            // contacting the server.
            setPreparednessLevel(PreparednessLevel.ONLINE)
            return false
        }
        val userDetails = ConfigurationStore.getInstance().userDetails
        val statusId = userDetails.availabilityId
        // An invalid availabilityId leaves the level and status untouched.
        if (!UserDetails.indexIsValid(statusId)) {
            return false
        }
        preparednessLevel = statusIdToPreparednessLevel(statusId)
        Log.d(LOG_TAG, "Prep from config = $preparednessLevel")
        val oldWorkState = workStatus
        workStatus = aggregateWorkStatusFromMissions(userDetails)
        Log.d(LOG_TAG, "Chose work status to be $oldWorkState -> ${workStatus.name}")
        apply(workStatus, preparednessLevel, null, false)
        return true
    }

    /**
     * Calculates work status representation that users should first and see when they
     * present themselves.
     * @param userDetails
     */
    private fun aggregateWorkStatusFromMissions(userDetails: UserDetails): WorkStatus {
        // Priority is PANIC > IN_ESCORT > EN_ROUTE > ON_SCENE > ROUTINE. An empty set gives
        // ROUTINE, and AWAY is never produced here.
        val statusBuckets = getWorkStatusesAtMissions(userDetails)
        logStatusBuckets(statusBuckets)
        if (statusBuckets.contains(WorkStatus.PANIC)) {
            // Panic always trumps all other statuses
            return WorkStatus.PANIC
        }
        if (statusBuckets.contains(WorkStatus.IN_ESCORT)) {
            return WorkStatus.IN_ESCORT
        }
        if (statusBuckets.contains(WorkStatus.EN_ROUTE)) {
            return WorkStatus.EN_ROUTE
        }
        if (statusBuckets.contains(WorkStatus.ON_SCENE)) {
            return WorkStatus.ON_SCENE
        }
        if (statusBuckets.contains(WorkStatus.ROUTINE)) {
            return WorkStatus.ROUTINE
        }
        // Default when no mission yields a status
        return WorkStatus.ROUTINE
    }

    private fun logStatusBuckets(statusBuckets: HashSet<WorkStatus>) {
        Log.v(LOG_TAG, "The user is in the following statuses in missions: " +
                statusBuckets.joinToString(", ") { it.name })
    }

    private fun getWorkStatusesAtMissions(userDetails: UserDetails): HashSet<WorkStatus> {
        val statuses = HashSet<WorkStatus>()
        // PANIC requires both the SOS flag and a mission in SOS status
        if (userDetails.isUserInSos() && userDetails.activeMissions.any { it.userIncidentLastStatus == StatusesInServer.IN_PANIC }) {
            statuses.add(WorkStatus.PANIC)
        }
        if (inEscort) {
            statuses.add(WorkStatus.IN_ESCORT)
        }
        // Only missions with isActiveInIncidentStatus count. Their unmapped codes become ROUTINE.
        for (mission in userDetails.activeMissions.asSequence().filter { it.isActiveInIncidentStatus }) {
            val mappedStatus = serverStatusToWorkStatus(mission.userIncidentLastStatus)
            statuses.add(mappedStatus)
        }
        return statuses
    }

    /**
     * Maps an incident status to a WorkStatus to set as the user's.
     * @param userStatus to map
     * @return WorkStatus corresponding to input
     */
    private fun serverStatusToWorkStatus(userStatus: Int): WorkStatus {
        // 110 or 111 gives EN_ROUTE and 120 or 121 gives ON_SCENE. Any other code, such as 130,
        // gives ROUTINE.
        return when (userStatus) {
            StatusesInServer.ON_WAY_TO_EVENT, StatusesInServer.ON_WAY_TO_EVENT_MANUAL -> WorkStatus.EN_ROUTE
            StatusesInServer.ARRIVED_TO_EVENT, StatusesInServer.ARRIVED_TO_EVENT_MANUAL -> WorkStatus.ON_SCENE
            else -> WorkStatus.ROUTINE
        }
    }

    /**
     * Maps the availability index returned from the server to PreparednessLevel.
     * @param availabilityId
     * @return PreparednessLevel corresponding to input; default value (when in doubt),
     * is 'ONLINE'.
     */
    private fun statusIdToPreparednessLevel(availabilityId: Int): PreparednessLevel {
        // Any unknown id, such as 0 or 4, gives ONLINE. This is the inverse of
        // preparednessLevelToStatusId for 1 to 3.
        return when (availabilityId) {
            1 -> PreparednessLevel.ONLINE
            2 -> PreparednessLevel.OFFLINE
            3 -> PreparednessLevel.STATIC
            else -> {
                PreparednessLevel.ONLINE
            }
        }
    }

    private fun preparednessLevelToStatusId(preparednessLevel: PreparednessLevel?): Int {
        return when (preparednessLevel) {
            PreparednessLevel.ONLINE -> 1
            PreparednessLevel.OFFLINE -> 2
            PreparednessLevel.STATIC -> 3
            else -> {
                -1
            }
        }
    }

    /**
     * Possible situations the user (the application) can be in.
     */
    enum class WorkStatus {

        AWAY, ROUTINE, EN_ROUTE, ON_SCENE, IN_ESCORT, PANIC
    }

    enum class PreparednessLevel {

        OFFLINE, STATIC, ONLINE
    }

    private inner class NetworkConnectivityListener : NetworkConnectivityManager.OnNetworkConnectivityListener {

        /**
         * Starting at 0 makes the first networkUp after creation always pass the age check below.
         */
        var lastUpdatedUserDetailsTimeStamp: Long = 0

        override fun networkDown() {}

        override fun networkUp() {
            // Runs the refresh in a job. The timestamp is set only when that job runs, so repeated
            // networkUp calls before then each pass this check.
            if (TimeCalc.secSince(lastUpdatedUserDetailsTimeStamp) > TimeUnit.MINUTES.toSeconds(2)) {
                JobManager.submit(object : Runnable {
                    override fun run() {
                        refreshAvailabilityIdFromTheServer()
                        lastUpdatedUserDetailsTimeStamp = System.currentTimeMillis()
                    }
                })
            }
        }
    }

    companion object {
        const val STATE_CHANGE_EVENT = "StateChangeEvent"
        const val STATE_APPLY_FAILS = "StateApplyFails"
        private const val LOG_TAG = "SystemState"
        private const val SAVED_PREPAREDNESS_LEVEL = "SavedPreparednessLevel"
        private const val SAVED_WORK_STATUS = "SAVED_WORK_STATUS"
        private var inst: SystemState? = null
        @JvmStatic
        val instance: SystemState
            get() {
                // Created lazily. After shutdown, the next access yields a fresh instance that
                // needs initIfNeeded.
                if (inst == null) {
                    inst = SystemState()
                }
                return inst!!
            }

        @JvmName("instanceOf")
        fun getInstance() = instance

        /**
         * Detaches the current instance from connectivity events, clears the
         * saved state and the registrar, and drops the instance.
         * @param ctx
         * to use in cleanup.
         * @return null;
         */
        @Synchronized
        fun shutdown(ctx: Context): SystemState? {
            inst?.let {
                NetworkConnectivityManager.getInstance(ctx)
                        .removeListener(it.onNetworkConnectivityListener)
                // Clearing the saved level means the next initialisation reports ONLINE to the
                // server.
                Prefs.clean(ctx, SAVED_PREPAREDNESS_LEVEL)
                Prefs.clean(ctx, SAVED_WORK_STATUS)
                if (it.registrar != null) {
                    it.registrar!!.clear()
                }
                it.registrar = null
                inst = null
                Log.d(LOG_TAG, "System State engine has shut down")
            }
            return null
        }

        /**
         * Gets current working status.
         *
         * @return The working status of this system .
         */
        @JvmStatic
        @Synchronized
        fun getWorkStatus(): WorkStatus {
            // ROUTINE when no instance exists.
            return inst?.workStatus ?: WorkStatus.ROUTINE
        }

        /**
         * Accessor for preparedness level.
         * @return The preparedness level of this system.
         */
        @JvmStatic
        fun getPreparednessLevel(): PreparednessLevel {
            // OFFLINE when no instance exists.
            return inst?.preparednessLevel ?: PreparednessLevel.OFFLINE
        }
    }
}
