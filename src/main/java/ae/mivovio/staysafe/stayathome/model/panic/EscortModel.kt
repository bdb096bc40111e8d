package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem.data_structs.SosAsset
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.controlflow.toTrialResult
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * The user's escort: a deadline kept on the server, a warning push before it and an SOS the
 * server starts when it passes (push "countdown void", reason ESCORT_OVER).
 *
 * DISARMED: no escort. SETTING_ESCORT: an escort is being sent to the server. COUNTDOWN: armed,
 * counting to the deadline. COUNTDOWN_AFTER_WARNING: the warning has been sent. EXPIRED: the
 * deadline passed.
 */
class EscortModel private constructor(context: Context) {

    enum class State { DISARMED, SETTING_ESCORT, COUNTDOWN, COUNTDOWN_AFTER_WARNING, EXPIRED }

    private val appContext: Context = context.applicationContext
    private val stateRegister = SimpleStrongRegistrar<State>()

    var state: State by StateObservable(State.DISARMED, State.DISARMED)
        private set

    /** True while an escort is being armed from DISARMED (not modified while already armed). */
    var armingFromRoutine = false
        private set

    var escortsData = EscortStatusDescriptors()
        private set

    private val panicAndConfigListener = PanicAndConfigListener()
    private val panicStateListener = object : BasePanicStateListener() {
        override fun onIdle(oldState: PanicState) = panicAndConfigListener.onIdle()
        override fun onPanic(oldState: PanicState) = panicAndConfigListener.onPanic()
    }
    private var listenersRegistered = false
    private var inEscortTold = false

    private inner class StateObservable(private val initialValue: State, initial: State) : ObservableProperty<State>(initial)
    {
        override fun afterChange(property: KProperty<*>, oldValue: State, newValue: State) {
            // Assigning the same state again logs nothing and notifies no one.
            if(oldValue != newValue) {
                Log.v(TAG,"Escort state $oldValue -> $newValue")
                stateRegister.callWith(newValue)
            }
        }
    }


    private suspend fun getAllWakeupCallCommandsRetcode(uri: String) = HttpTransceiver().get(uri)

    private suspend fun getEmergencyContactsRetcode(uri: String) = HttpTransceiver().get(uri)

    private suspend fun deleteEscortData() = HttpTransceiver().post(
        UriComposer().appendPath("Escort/delete/json/#org/#org").toString(),
        JsonBuilder("EscortData" to JsonBuilder("UserId" to ConfigurationStore.instance.userId)).toString()
    ).toTrialResult()

    private fun userQuery(path: String) = UriComposer().appendPath(path)
        .appendQueryParameter("UserId", ConfigurationStore.instance.userId.toString())
        .toString()

    fun addOnStateChangeListener(listener: (State) -> Unit): String = stateRegister.register(listener)

    fun removeOnStateChangeListener(handle: String) = stateRegister.unregister(handle)

    fun isActiveEscort() = state == State.COUNTDOWN || state == State.COUNTDOWN_AFTER_WARNING

    /** The deadline of this user's escort in epoch ms, or null without one. */
    val deadlineMs: Long?
        get() = myRecord?.deadline?.time

    /** The escort record of this user, if the server holds one. */
    private val myRecord: EscortStatusDescriptors.Record?
        get() = escortsData.records.firstOrNull { it.userId == ConfigurationStore.instance.userId }

    /**
     * Moves to [newState]; with [updateSystemState] the work status follows (IN_ESCORT while an
     * escort is armed).
     */
    fun setStateTo(newState: State, updateSystemState: Boolean = false) {
        if (newState != State.SETTING_ESCORT) armingFromRoutine = false
        state = newState
        // Only a change of the escort flag is told: SystemState then recomputes the work status
        // from the stored user details, which don't yet hold an SOS that has just started.
        if (updateSystemState && isActiveEscort() != inEscortTold)
            SystemState.instance.setInEscort(isActiveEscort().also { inEscortTold = it })
        if (verbose) Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, "Escort: $newState", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The state the escort data calls for: no record or no deadline is DISARMED, a passed deadline
     * EXPIRED, a sent reminder COUNTDOWN_AFTER_WARNING, else COUNTDOWN.
     */
    internal fun stateFor(record: EscortStatusDescriptors.Record?, nowMs: Long): State {
        val deadline = record?.deadline ?: return State.DISARMED
        return when {
            deadline.time <= nowMs -> State.EXPIRED
            record.reminderSent -> State.COUNTDOWN_AFTER_WARNING
            else -> State.COUNTDOWN
        }
    }

    suspend fun recalculateCurrentState() {
        // A pending upload keeps SETTING_ESCORT until it answers.
        if (state == State.SETTING_ESCORT) return
        setStateTo(stateFor(myRecord, System.currentTimeMillis()), true)
    }

    /** Reads the escorts from the server; false when the request fails (the data stays). */
    suspend fun getAllWakeupCallCommands(circumstances: String): Boolean {
        val retcode = getAllWakeupCallCommandsRetcode(userQuery("Escort/query/json/#org/#org"))
        Log.v(TAG, "Escorts refresh ($circumstances): ${if (retcode.isSuccess) "ok" else "failed"}")
        if (retcode.isSuccess) escortsData = EscortStatusDescriptors(retcode.dataAsJson)
        return retcode.isSuccess
    }

    /** The people told of an SOS besides the call centre; empty when the request fails. */
    suspend fun getEmergencyContacts(): ArrayList<SosAsset> {
        val retcode = JMCoroutines.withContext {
            getEmergencyContactsRetcode(userQuery("Escort/EmergencyContacts/json/#org/#org"))
        }
        val ret = arrayListOf<SosAsset>()
        if (retcode.isSuccess) {
            val contacts = retcode.dataAsJson.optJSONArray("SosAssets")
            for (i in 0 until (contacts?.length() ?: 0))
                ret.add(SosAsset().fromJson(JsonParser(contacts!!.optJSONObject(i))))
        }
        return ret
    }

    /**
     * Registers for panic and user-details changes and reads the escorts from the server, once;
     * [force] reads them again on a later call.
     */
    suspend fun restoreModel(context: Context, force: Boolean = false) {
        val firstTime = !listenersRegistered
        if (firstTime) {
            listenersRegistered = true
            PanicModel.getInstance(context)?.addOnStateChange(panicStateListener)
            ConfigurationStore.instance.registrar.register(ConfigurationStore.USER_DETAILS_CHANGED_EVENT, panicAndConfigListener)
        }
        if (firstTime || force) {
            JMCoroutines.withContext { getAllWakeupCallCommands("Restore") }
            recalculateCurrentState()
        }
    }

    /** Arms the escort, or moves its deadline, to [deadlineMs]. */
    fun startOrModifyEscort(deadlineMs: Long) = JMCoroutines.launch {
        armingFromRoutine = state == State.DISARMED
        state = State.SETTING_ESCORT
        val store = ConfigurationStore.instance
        val record = JsonBuilder(
            "UserId" to store.userId,
            "OrganizationId" to store.orgId,
            "ActivationDurationInSeconds" to maxOf(0L, (deadlineMs - System.currentTimeMillis()) / 1000),
            "ActivationTime" to java.util.Date(deadlineMs).toIso()
        ).get()
        val retcode = HttpTransceiver().post(
            UriComposer().appendPath("Escort/upsert/json/#org/#org").toString(),
            JsonBuilder("EscortData" to record).toString())
        if (retcode.isSuccess) escortsData = EscortStatusDescriptors(JsonBuilder("EscortData" to record).get())
        else Log.w(TAG, "Setting the escort failed")
        // On failure the escort stays as the data held it before.
        setStateTo(stateFor(myRecord, System.currentTimeMillis()), true)
    }

    /** Deletes the escort on the server; true when it is gone and the model is DISARMED. */
    suspend fun abortEscortMode(): Boolean {
        val result = JMCoroutines.withContext { deleteEscortData() }
        if (!result.isFinalSuccess()) {
            Log.w(TAG, "Aborting the escort failed")
            return false
        }
        escortsData = EscortStatusDescriptors()
        setStateTo(State.DISARMED, true)
        return true
    }

    /** The warning push came: the deadline is near. */
    fun onWarningTime(context: Context) = JMCoroutines.launch {
        myRecord?.reminderSent = true
        if (isActiveEscort()) setStateTo(State.COUNTDOWN_AFTER_WARNING, true)
        else recalculateCurrentState()
    }

    /** The deadline passed: the server starts the SOS; the panic model waits for its incident. */
    fun onTimeUp(context: Context) = JMCoroutines.launch {
        setStateTo(State.EXPIRED, true)
        val panicModel = PanicModel.getInstance(context)
        panicModel?.reportWaitingForExternalSos()
        getAllWakeupCallCommands("Time up")
        myRecord?.sosIncidentId?.takeIf { it > 0 }?.let { panicModel?.reportStartedSos(context, it) }
            ?: UserDetailsFetcher().deferredRefreshUserDetails(context)
    }

    /** The user answered the warning: refresh, so the screen shows the escort as it stands. */
    suspend fun onWarningClick(context: Context) {
        getAllWakeupCallCommands("Warning click")
        recalculateCurrentState()
    }

    inner class PanicAndConfigListener : Runnable {

        /**
         * Refresh the escorts and recalculate the current state.
         */
        fun onIdle()
        {
            JMCoroutines.launch {
                getAllWakeupCallCommands("Refresh on panic Idle")
                // Recalculates after the refresh call within the same coroutine, so the state
                // reflects the refreshed escorts.
                recalculateCurrentState()
            }
        }

        /**
         * Reset the escort state when a panic starts.
         */
        fun onPanic() {
            JMCoroutines.launch {
                // The state is reset before the escort data is cleared.
                setStateTo(State.DISARMED, true)
                escortsData = EscortStatusDescriptors()
            }
        }

        /**
         * Refresh on UserDetails if in expired state.
         */
        override fun run() {
            JMCoroutines.launch {
                // The state is read when the coroutine runs, not when run() is called, so it may
                // already have changed.
                if(state == State.EXPIRED) {
                    getAllWakeupCallCommands("Refresh on UserDetails")
                }
            }
        }
    }

    companion object {
        private const val TAG = "EscortModel"

        /** Debug: toasts every state change. */
        @Volatile var verbose = false

        private var inst: EscortModel? = null

        @Synchronized
        fun getInstance(context: Context): EscortModel =
            inst ?: EscortModel(context).also { inst = it }

        @Synchronized
        fun shutdown() {
            inst?.let {
                it.stateRegister.clear()
                PanicModel.instanceWithoutInit?.removeOnStateChange(it.panicStateListener)
                ConfigurationStore.instance.registrar.unregister(ConfigurationStore.USER_DETAILS_CHANGED_EVENT, it.panicAndConfigListener)
            }
            inst = null
        }

        private class Configuration(val doBreachChecks: Boolean)

        private fun configuration() = Configuration(doBreachChecks = verbose)

        /**
         * Chosen once, when the companion object is first initialised, so a later change to
         * doBreachChecks does not switch between the refresh and the no-op.
         */
        private val setVerbose: (EscortModel, String)->Unit = when {
            configuration().doBreachChecks -> { self: EscortModel, circumstances: String ->
                JMCoroutines.launch{self.getAllWakeupCallCommands(circumstances)}
            }
            else -> { _: EscortModel, _: String -> }
        }

        private val verboseCheck : (EscortModel, String)->Unit = { _: EscortModel, _: String -> }

        class WarningClick {
            fun wakeyWakey(context: Context) {
                JMCoroutines.launch {
                    // Does nothing when inst is null.
                    inst?.onWarningClick(context)
                }
            }
        }
    }


}
