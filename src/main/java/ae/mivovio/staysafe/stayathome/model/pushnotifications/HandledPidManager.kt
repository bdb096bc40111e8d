package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleRegistrar
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton responsible for keeping track of the current state of received PIDs.
 *
 * This will be important in order to decide if a PID was already:
 * 1. Handled - meaning - Handling was Done.
 * 2. Handled - meaning - Handling was Attempted, and failed.
 */
class HandledPidManager {

    /**
     * Kept in separate maps so a PID and a test ID with the same number never affect each other.
     */
    private val receivedPIDs = ConcurrentHashMap<Long, PidState>()
    private val receivedTestIDs = ConcurrentHashMap<Long, PidState>()

    /**
     * Any shutdown event clears both archives, then calls markDone to report completion.
     */
    private val listener = object: LifeCycleRegistrar.LifeCycleListener {
        override fun onEvent(event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.MarkDone) {
            receivedPIDs.clear()
            receivedTestIDs.clear()

            markDone.done()
        }
    }

    init {

        LifeCycleShell.registrar.register(listener)
    }

    fun markReceivedPid(pid: Long): Boolean {
        return markReceivedId(pid, receivedPIDs)
    }

    fun markReceivedTestId(testId: Long): Boolean {
        return markReceivedId(testId, receivedTestIDs)
    }

    /**
     * Returns true when the caller should handle the id: first sighting, NeverEncountered or
     * FailedToHandle. Negative ids, Handling and Done return false.
     */
    private fun markReceivedId(id: Long, archive: ConcurrentHashMap<Long, PidState>): Boolean {
        if (id < 0) {
            return false
        }

        // The value that was there before decides; a first sighting returns null and records
        // Handling.
        val existingValue = archive.putIfAbsent(id, PidState.Handling)
        if (existingValue != null && // <-- previous state is not null and...
                existingValue != PidState.NeverEncountered && // <-- previous state is not NeverEncountered, and
                existingValue != PidState.FailedToHandle) { // <-- previous state is not FailedToHandle then...
            // <-- Meaning - Pid was already handled well.
            return false
        }

        return existingValue == null || archive.replace(id, existingValue, PidState.Handling)
    }


    /** Clean up the registered PIDs */
    fun cleanup() {
        // Clears PIDs only; test IDs stay until the shutdown listener runs.
        receivedPIDs.clear()
    }

    internal fun markTestIdDone(pid: Long): Boolean {
        // Returns false only if the id was already Done; an id never marked received is still
        // recorded as Done.
        return receivedTestIDs.put(pid, PidState.Done) != PidState.Done
    }

    internal fun markPidDone(pid: Long): Boolean {
        return receivedPIDs.put(pid, PidState.Done) != PidState.Done
    }

    internal fun markPidError(pid: Long): Boolean {
        return markIdError(pid, receivedPIDs)
    }

    internal fun markTestIdError(testId: Long): Boolean {
        return markIdError(testId, receivedTestIDs)
    }

    /**
     * Done is never downgraded. Returns true only when the state actually changes to
     * FailedToHandle.
     */
    private fun markIdError(id: Long, archive: ConcurrentHashMap<Long, PidState>): Boolean {
        val currentStatus = archive[id]

        if (currentStatus == PidState.Done) {
            return false
        }

        return archive.put(id, PidState.FailedToHandle) != PidState.FailedToHandle
    }




    internal enum class PidState {
        NeverEncountered, /* State is never set. */
        Handling, /* State is attempting to handle the corresponding PID */
        Done, /* A request was completed successfully */
        FailedToHandle /* A request handling failed or was interrupted. */
    }

    companion object {
        /**
         * By default lazy initialises once under a lock, so the lifecycle listener is registered
         * only once.
         */
        val instance: HandledPidManager by lazy {
            HandledPidManager()
        }
    }
}
