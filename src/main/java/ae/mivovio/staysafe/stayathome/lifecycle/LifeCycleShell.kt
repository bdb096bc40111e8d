/*
 * Runs the app's lifecycle sequences on one dedicated coroutine context, deciding for each whether
 * it may run, tracking its state per type and queuing failed or blocked ones for a later retry. A
 * request flows through runSequence, which builds the sequence and hands it to
 * runSequenceInternal. That method applies the current allowed-type set, the run-once rule and a
 * guarded state transition. Each state change goes through SequenceManager to
 * onSequenceStateChange and on to the SequenceRegistrar callbacks. The retry queue is drained when
 * the network comes back or SETUP finishes. shutdownSystem narrows the allowed set to LOGOUT,
 * waits for that sequence to end, then resets all tracked state.
 */
package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.lifecycle.sequences.BootSequence
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.DummySequence
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.LogoutSequence
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.Sequence
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.Sequence.FaultPrognosis.MAY_RETRY_SIMILAR
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.Sequence.FaultPrognosis.NEVER_RETRY_SUCH_SEQUENCES
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.Sequence.FaultPrognosis.RETRIABLE
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.Sequence.SequenceFaultException
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceFactory
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceState
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceState.FAILED
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceState.FAILED_AND_DONT_TRY_SUCH_AGAIN
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceState.FINISHED
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceState.NOT_STARTED
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType.BOOT
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType.LOGOUT
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType.SETUP
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SetupSequence
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.jobschedwrapper.FirebaseJobWrapper
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch

import android.content.Context
import android.os.Bundle

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicReference

class LifeCycleShell private constructor() {
    /**
     * The Life Cycle Shell performs orchestration of Sequences. It keeps track of the Sequences' states
     * and allows the caller to be sure the Sequence will be either run or queued to re-run once it may
     * succeed (example: the network becomes reachable again).
     *
     * Besides the Sequences' states it also holds knowledge about the login state.
     *
     * A single thread is used for synchronizing Sequence start/stop.
     */

    private val sequenceStateRegistrar = SequenceRegistrar()

    /**
     * Used by shutdownSystem to announce shutdown and its completion; reset clears its
     * registrations.
     */
    private val registrar = LifeCycleRegistrar()

    /**
     * Holds sequences that were blocked by restrictions or failed as RETRIABLE; the same type can
     * appear several times, and retryAllFailedSequences runs at most one per type per drain.
     */
    private val retriableSequences = ConcurrentLinkedQueue<Sequence>()
    /**
     * Types that reached FINISHED at least once since the last reset; later failures do not remove
     * them, so sequenceNeverCompleted stays false after a first success.
     */
    private val finishedSequences = ConcurrentSkipListSet<SequenceType>()

    /**
     * compareAndSet in createSequence stores a wrapper only while none is held; shutdown clears it
     * so the next createSequence stores a new one.
     */
    private val firebaseJobWrapperRef = AtomicReference<FirebaseJobWrapper>()

    /**
     * Only INTERNET_REACHABLE and SERVER_REACHABLE trigger a retry; every other connectivity
     * status is ignored.
     */
    private val onNetworkDispatcher = object : CommunicationMonitor.NetworkEvents {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            if (status == ConnectivityStatus.INTERNET_REACHABLE || status == ConnectivityStatus.SERVER_REACHABLE) {
                retryAllFailedSequences()
            }
        }
    }

    /**
     * Every accepted setState is reported through onSequenceStateChange, which is how registered
     * listeners learn about transitions.
     */
    private val sequenceManager = SequenceManager(::onSequenceStateChange)

    // It is a singleton
    init {
        // Registration happens before reset; reset never touches the monitor, so the listener
        // stays until shutdownSystem unregisters it.
        CommunicationMonitor.register(onNetworkDispatcher)
        reset()
    }

    /** Listens for the network's return to retry failed sequences; the monitor takes listeners once SETUP starts it. */
    fun watchNetwork() = CommunicationMonitor.register(onNetworkDispatcher)

    /**
     * Callbacks registered here receive every state change; registerForCompleteSequence filters
     * them to one type's terminal states.
     */
    fun getSequenceStateRegistrar() = sequenceStateRegistrar

    /**
     * The factory call is serialized; compareAndSet leaves an existing wrapper in place.
     */
    @Synchronized
    fun createSequence(context: Context, type: SequenceType): Sequence {
        // The job wrapper is created once and released on shutdown
        firebaseJobWrapperRef.compareAndSet(null, FirebaseJobWrapper(context))

        // A failing factory is logged and replaced by a DummySequence of the same type, so callers
        // always get a Sequence that still passes through the same state tracking.
        return try {
            SequenceFactory.instantiate(context, type)
        } catch (e: Exception) {
            Log.printStackTrace(e)
            DummySequence(context, type)
        }
    }

    /**
     * Runs on cor, so the drain is ordered with other lifecycle work on the same thread.
     */
    private fun retryAllFailedSequences() {
        cor.launch {
            // We have to pick up all sequences once (one of each type) and run them.
            // We need to check for duplicates as one sequence can pile up the queue
            val uniqueSequences = mutableSetOf<SequenceType>()
            // Polls until the queue is empty and skips types already seen; for example, a queue of
            // [SETUP, X, X] runs SETUP and one X, and the second X is dropped rather than
            // requeued.
            while (true) {
                val sequence = retriableSequences.poll()
                if (sequence != null) {
                    if (uniqueSequences.add(sequence.type)) {
                        runSequence(sequence)
                    }
                } else {
                    break
                }
            }
        }
    }

    /**
     * Omitting parameters gives an empty Bundle; passing null explicitly leaves the sequence's
     * parameters null.
     */
    fun runSequence(context: Context, type: SequenceType, parameters: Bundle? = Bundle()) {
        val sequence = createSequence(context, type)
        sequence.parameters = parameters
        runSequence(sequence)
    }

    /**
     * Only sets the log tag and queues the run on cor; execute happens later, so this returns
     * before the sequence starts.
     */
    fun runSequence(sequence: Sequence) {
        sequence.LOG_TAG = sequence::class.java.simpleName
        cor.launch {
            runSequenceInternal(sequence)
        }
    }

    /**
     * Checks run in this order: allowed types, run-once, then the guarded STARTING transition. The
     * final timing log appears only for runs that passed all three.
     */
    private suspend fun runSequenceInternal(sequence: Sequence) {
        val loggerName = sequence::class.java.simpleName
        val stopwatch = Stopwatch()

        // A blocked sequence is queued and runs again when the network is reachable again or SETUP
        // finishes, unless shutdown is under way. A non-maintenance sequence that arrives before SETUP has ever
        // finished also triggers a SETUP run.
        if (sequenceRestrictions.wontAllow(sequence)) {
            // During shutdown nothing is queued. Otherwise a blocked sequence waits in the queue,
            // and a non-maintenance type blocked before SETUP ever finished also starts a fresh
            // SETUP. For example, X is blocked under SETUP-only restrictions, so X is queued and
            // SETUP is launched.
            Log.v(LOG_TAG, "Sequence ${sequence.type} won't run because sequenceRestrictions allow only $sequenceRestrictions")
            if (!isShuttingDown()) retriableSequences.add(sequence)
            if (!isShuttingDown() && sequence.type !in maintenanceSequences && sequenceNeverCompleted(SequenceType.SETUP)) {
                val applicationContext = sequence.context.applicationContext

                if (sequenceNeverCompleted(SequenceType.SETUP)) {
                    Log.v(LOG_TAG, "Sequence ${sequence.type} was started before setup was complete. Now start setup again")
                    runSequence(createSequence(applicationContext, SequenceType.SETUP))
                }
            }
            return
        }

        val sequenceType = sequence.type

        // BOOT and SETUP proceed only from NOT_STARTED or FAILED; STARTING, RUNNING, FINISHED and
        // FAILED_AND_DONT_TRY_SUCH_AGAIN all stop them here.
        if (sequenceType in runOnceSequences && sequenceManager.state(sequenceType) !in setOf(SequenceState.NOT_STARTED, SequenceState.FAILED)) { // Boot and Setup sequences run only once
            Log.v(LOG_TAG, "Sequence $loggerName is in state ${sequenceManager.state(sequenceType)} should run once")
            return
        }

        // The check and the write happen together under SequenceManager's lock. A type already
        // STARTING or RUNNING cannot start a second instance, and FAILED_AND_DONT_TRY_SUCH_AGAIN
        // stays blocked until reset clears the ledger.
        if (!sequenceManager.setState(sequenceType, SequenceState.STARTING
                , arrayOf(NOT_STARTED, FINISHED, FAILED))) {
            // Expected states among which we can start a sequence
            Log.v(LOG_TAG, "Cannot start sequence $loggerName because it's already in state ${sequenceManager.state(sequenceType)}")
            return
        }

        try {
            Log.v(LOG_TAG, "Sequence $loggerName executes")

            // Like every setState, this also notifies the state listeners.
            sequenceManager.setState(sequenceType, SequenceState.RUNNING)

            // Any Exception thrown here skips the restriction change and FINISHED below and is
            // classified by the catch block.
            sequence.execute()

            // Restrictions change only after a successful execute(). Logout allows only BOOT and
            // SETUP, and boot allows everything once SETUP is FINISHED, otherwise only SETUP.
            // While shutting down only the logout's own end changes them.
            sequenceRestrictions = if (isShuttingDown() && sequence !is LogoutSequence) sequenceRestrictions else when (sequence) {
                is LogoutSequence -> bootSequenceRestrictions
                is BootSequence -> if (setupSequenceCompleted()) allSequencesAllowed else setupSequenceRestrictions
                is SetupSequence -> allSequencesAllowed
                else -> allSequencesAllowed
            }

            // The restrictions are updated before FINISHED is reported, so a LOGOUT completion
            // listener already sees isShuttingDown() return false.
            sequenceManager.setState(sequenceType, SequenceState.FINISHED)

            // This record survives later state changes, unlike the ledger entry.
            finishedSequences.add(sequenceType)

            // Sequences held back while SETUP ran (e.g. the keep-alive it starts) may run now.
            if (sequence is SetupSequence) retryAllFailedSequences()

        } catch (e: Exception) {
            // No restriction change happens on failure; the sequence type's state alone records
            // the outcome.
            Log.w(LOG_TAG, "Sequence $loggerName fails on $e")

            // RETRIABLE queues the sequence for the next retry. MAY_RETRY_SIMILAR marks FAILED
            // without queuing, so only a new request reruns it. NEVER_RETRY_SUCH_SEQUENCES makes
            // the STARTING guard refuse that type from then on.
            if (e is SequenceFaultException) {
                val state = when (e.prognosis) {
                    RETRIABLE -> {
                        retriableSequences.add(sequence)
                        SequenceState.FAILED
                    }
                    MAY_RETRY_SIMILAR -> SequenceState.FAILED
                    NEVER_RETRY_SUCH_SEQUENCES -> SequenceState.FAILED_AND_DONT_TRY_SUCH_AGAIN
                }
                sequenceManager.setState(sequenceType, state)

            } else { // essentially a programming error
                // Any other exception is logged with its stack trace and marked FAILED without
                // being queued.
                Log.printStackTrace(e)
                sequenceManager.setState(sequenceType, SequenceState.FAILED)
            }

        } finally {
            // Runs after both success and failure; a Throwable from cleanup is logged and
            // swallowed so it does not propagate out of the run.
            try {
                sequence.finallyExecute();
            } catch (e: Throwable) {
                Log.e(sequence.LOG_TAG, "Sequence $loggerName excepts on finallyExecute for $e")
            }
        }

        // The stopwatch was started on entry, so this also counts the time spent in the checks.
        Log.v(sequence.LOG_TAG, "Sequence $loggerName took " + stopwatch.lap())
    }

    /**
     * Reads the ledger, so querying an unseen SETUP records it as NOT_STARTED.
     */
    private fun setupSequenceCompleted() = sequenceManager.state(SequenceType.SETUP) == SequenceState.FINISHED

    @Synchronized
    fun sequenceNeverCompleted(type: SequenceType) = type !in finishedSequences

    /**
     * Narrows the allowed types, drops the existing listeners, announces, registers the completion
     * handler and only then runs LOGOUT. The order ensures LOGOUT's terminal state cannot be
     * missed.
     */
    fun shutdownSystem(context: Context, byKickOut: Boolean, verbatimReason: String = "") {

        // From here on, every type except LOGOUT is refused and, because isShuttingDown() is now
        // true, not queued.
        sequenceRestrictions = shutdownSequenceRestrictions

        // Clearing first leaves the completion handler registered below as the only state
        // listener.
        sequenceStateRegistrar.clear()

        // The same Bundle is passed to the shutdown announcements and to the LOGOUT sequence as
        // its parameters.
        val params = Bundle()
        params.putBoolean("KickedOut", byKickOut)
        params.putString("LogoutReason", verbatimReason)

        announceShutdown(params)

        // Fires on any terminal state of LOGOUT, including FAILED, so the login screen and cleanup
        // follow whether or not logout succeeds.
        registerForCompleteSequence(LOGOUT) {
            startLoginScreen(byKickOut, context)

            announceShutdownComplete(params).await()

            // Clears the listeners (including this handler), the ledger and both queues, so the
            // next session starts from NOT_STARTED.
            reset()

            // watchNetwork registers the listener again once networking restarts.
            CommunicationMonitor.unregister(onNetworkDispatcher)

            // The wrapper is shut down and dropped so the next createSequence creates a fresh one.
            firebaseJobWrapperRef.get()?.shutdown()
            firebaseJobWrapperRef.set(null)

            Log.d(LOG_TAG, "Finished shutdown")
        }

        // Run Logout Sequence
        runSequence(context.applicationContext, LOGOUT, params)
    }

    /**
     * Runs on the UI via launchUI; a kick-out passes the extra "ShowKickedAwayMessage" argument,
     * and navigation errors are only logged.
     */
    private fun startLoginScreen(byKickOut: Boolean, context: Context) {
        launchUI {
            try {
                if (byKickOut) {
                    Navigators.switchToLoginScreen(context, "ShowKickedAwayMessage")
                } else {
                    Navigators.switchToLoginScreen(context)
                }
            } catch (e: Exception) {
                Log.d(LOG_TAG, "Could not start the login screen because $e")
            }
        }
    }

    /**
     * Listeners run in a separate coroutine on cor, after setState has returned; the third
     * argument tells them whether the state is terminal.
     */
    private fun onSequenceStateChange(sequenceType: SequenceType, sequenceState: SequenceState) {
        cor.launch {
            Log.v(LOG_TAG, "onSequenceStateChange: Sequence $sequenceType state is now $sequenceState")

            sequenceStateRegistrar.call(sequenceType, sequenceState, sequenceState in terminalStates)
        }
    }

    /**
     * Leaves sequenceRestrictions, the job wrapper and the network listener unchanged.
     */
    fun reset() {
        registrar.clear()
        sequenceStateRegistrar.clear()

        finishedSequences.clear()
        retriableSequences.clear()

        sequenceManager.clear()
    }

    /**
     * Callbacks take the type, the new state and whether that state is terminal.
     */
    class SequenceRegistrar() : StrongRegistrar<(SequenceType, SequenceState, Boolean/* ended with State */) -> Unit>() {

        /**
         * Invokes every callee from getCallees in turn with the same arguments.
         */
        fun call(sequenceType: SequenceType, state: SequenceState, endedState: Boolean) {
            for (callBack in getCallees()) {
                callBack(sequenceType, state, endedState)
            }
        }
    }

    /**
     * Keeps one state per type and reports each accepted change to onStateChange.
     */
    class SequenceManager(val onStateChange: (SequenceType, SequenceState) -> Unit) {
        private val sequenceStatesLedger = ConcurrentHashMap<SequenceType, SequenceState>()

        fun clear() {
            sequenceStatesLedger.clear()
        }

        /**
         * putIfAbsent returns the previous value, or null after it has stored NOT_STARTED, so even
         * a read creates the entry.
         */
        fun state(type: SequenceType): SequenceState {
            return sequenceStatesLedger.putIfAbsent(type, SequenceState.NOT_STARTED) ?: SequenceState.NOT_STARTED
        }

        /**
         * onlyIfInStates - if you want to change states only from certain given states
         */
        @Synchronized
        fun setState(type: SequenceType, state: SequenceState, onlyIfInStates: Array<SequenceState>? = null): Boolean {
            // A null or empty onlyIfInStates makes the change unconditional; for example, a
            // request with [NOT_STARTED, FINISHED, FAILED] while the type is RUNNING returns false
            // and nothing is written or reported.
            val ok = onlyIfInStates == null || onlyIfInStates.isEmpty() || state(type) in onlyIfInStates

            if (ok) {
                sequenceStatesLedger[type] = state
                // The callback runs while the lock is held; onSequenceStateChange only launches a
                // coroutine, so it returns at once.
                onStateChange(type, state)
            }
            return ok
        }

    }

    companion object {
        private const val LOG_TAG = "LifeCycleShell"

        /**
         * Does not override equals, so == between two instances compares identity; isShuttingDown
         * relies on this.
         */
        private class AllowedSequenceTypes(val allowedTypes: Set<SequenceType>) {
            constructor(vararg sequenceTypes: SequenceType) : this(sequenceTypes.toSet())

            fun wontAllow(sequence: Sequence): Boolean {
                return sequence.type !in allowedTypes;
            }

            override fun toString(): String {
                return "[${allowedTypes.joinToString(separator = ", ")}]"
            }
        }

        /**
         * A by lazy singleton, created on first access, which also registers the network listener.
         */
        val instance: LifeCycleShell by lazy {
            LifeCycleShell()
        }

        /**
         * Exposed to Java as instanceOf().
         */
        @JvmName("instanceOf")
        fun getInstance() = instance

        private val bootSequenceRestrictions = AllowedSequenceTypes(BOOT, SETUP)

        private val setupSequenceRestrictions = AllowedSequenceTypes(SETUP)

        private val shutdownSequenceRestrictions = AllowedSequenceTypes(LOGOUT)

        private val allSequencesAllowed = AllowedSequenceTypes(SequenceType.values().toSet())

        /**
         * Shared by all threads and written by shutdownSystem on the caller's thread and by
         * runSequenceInternal on cor; it starts with every type allowed.
         */
        private var sequenceRestrictions = allSequencesAllowed

        /**
         * A FINISHED BOOT or SETUP is never rerun before reset.
         */
        private val runOnceSequences = setOf(BOOT, SETUP)
        /**
         * These types never trigger the automatic SETUP launch when blocked.
         */
        private val maintenanceSequences = setOf(BOOT, SETUP, LOGOUT)

        /**
         * The endedState flag passed to listeners is true exactly for these states.
         */
        private val terminalStates = setOf(FINISHED, FAILED_AND_DONT_TRY_SUCH_AGAIN, FAILED)

        /**
         * Sequence runs, retries and state notifications are all launched on this one "LifeCycle"
         * thread.
         */
        private val cor = Cor(Cor.singleThreadContext("LifeCycle"))

        /**
         * True only when both the server and user details are valid and the EULA flag is set; the
         * flag defaults to false when absent.
         */
        fun loggedInCriterion(context: Context): Boolean {
            val store = ConfigurationStore.restoreAndGet(context)

            return store.serverDetails.isValid
                    && store.userDetails.isValid
                    && Prefs.read(context, "UserAcceptedEula", false)
        }

        private fun announceShutdown(params: Bundle) = getRegistrar().announceShutdown(params)

        private fun announceShutdownComplete(params: Bundle) = getRegistrar().announceShutdownComplete(params)

        /**
         * Both accessors return the same instance's registrar.
         */
        fun getRegistrar() = instance.registrar

        val registrar: LifeCycleRegistrar
            /**
             * The JvmName keeps this getter from clashing with getRegistrar() on the JVM.
             */
            @JvmName("registrarOfInstance") get() = instance.registrar

        /**
         * An identity check against the LOGOUT-only set, so the result turns false as soon as a
         * successful logout switches the restrictions.
         */
        fun isShuttingDown(): Boolean {
            return sequenceRestrictions == shutdownSequenceRestrictions
        }

        /**
         * Returns the String given back by register. The callback fires on each terminal state of
         * the type, every time, until it is removed or reset clears the registrar.
         */
        fun registerForCompleteSequence(sequenceType: SequenceType, callBack: () -> Unit): String {
            return instance.getSequenceStateRegistrar().register { sType: SequenceType, _: SequenceState, endedState: Boolean ->
                if (endedState && sType == sequenceType) {
                    callBack()
                }
            }
        }
    }
}
