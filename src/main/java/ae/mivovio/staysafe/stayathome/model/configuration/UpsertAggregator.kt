/*
 * Batches upsert contributions from several callers into one HTTP post to the upsert-user
 * endpoint. Callers take JobHandles from oneHandle or listOfJobs, fill them with JSON and optional
 * callbacks, and commit them. When the count of uncommitted handles reaches zero, the queued JSON
 * is merged and posted on a background job. init must run before any handle is issued.
 */
package ae.mivovio.staysafe.stayathome.model.configuration

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.TransactionCallbacks
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.json.merge
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object UpsertAggregator {
    private const val LOG_TAG = "UpsertAggregator"

    private lateinit var uri: String

    private enum class State { NotInitialised, None, BoardingTasks, Committing }
    /**
     * NotInitialised lasts until init runs. None means idle, BoardingTasks means handles are out
     * and more may still join, and Committing is held only while commitUpsert gathers the queued
     * jobs.
     */
    private val state = AtomicReference(State.NotInitialised)

    private var jobsToExecute = ConcurrentLinkedQueue<Job>()
    private val uncommittedHandlesRefCounter = AtomicInteger(0)

    fun init(): UpsertAggregator {
        uri = UriComposer.upsertUserUrl()
        state.set(State.None)
        jobsToExecute.clear()
        uncommittedHandlesRefCounter.set(0)
        return this
    }

    fun shutdown() {
        uri = ""
        state.set(State.NotInitialised)
        jobsToExecute.clear()
        uncommittedHandlesRefCounter.set(0)
    }

    /**
     * From None this opens a batch with the counter at numItems, during BoardingTasks it enlarges
     * the open batch, and in any other state it returns no handles. It is synchronized like
     * onJobCommitted, so counting and state changes don't interleave.
     */
    @Synchronized
    private fun registerHandles(numItems: Int) =
        when {
            state.compareAndSet(State.None, State.BoardingTasks) -> {
                uncommittedHandlesRefCounter.set(numItems)
                createJobHandles(numItems)
            }
            state.get() == State.BoardingTasks -> {
                uncommittedHandlesRefCounter.addAndGet(numItems)
                createJobHandles(numItems)
            }
            else -> arrayOf()
        }

    /**
     * This is null before init or while a batch is being committed.
     */
    val oneHandle: JobHandle?
        get() = registerHandles(1).firstOrNull()

    @SafeVarargs
    fun <T> listOfJobs(vararg tasks: Pair<T, (JobHandle?) -> Unit>): List<Pair<T, () -> Unit>> {
        val handles = registerHandles(tasks.size)
        return tasks.mapIndexed { i, task -> task.first to { task.second(handles.getOrNull(i)) } }
    }

    private fun createJobHandles(numItems: Int) = Array(numItems) { JobHandle { onJobCommitted(it) } }

    @Synchronized
    private fun onJobCommitted(job: Job) {
        // The job is queued before the decrement, so the job that brings the counter to zero is
        // included in the merge.
        jobsToExecute.add(job)
        val refCounter = uncommittedHandlesRefCounter.decrementAndGet()
        Log.v(LOG_TAG, "Committed job ${job.name}. Lock counter goes down to $refCounter with ")
        if (refCounter == 0) commitUpsert()
    }

    private fun commitUpsert() {
        if (!state.compareAndSet(State.BoardingTasks, State.Committing)) {
            Log.v(LOG_TAG, "Upsert denied for being in state ${state.get()}")
            return
        }

        val jsonObj = JSONObject()
        val callbacks = ArrayList<TransactionCallbacks?>()
        // Merges each queued job's JSON into one object and collects its callbacks, null ones
        // included.
        jobsToExecute.processAll({ (_, json, callback) ->
            jsonObj.merge(json)
            callbacks.add(callback)
        })

        JobManager.submit {
            val maxTrials = 3
            var success: Boolean? = null
            lateinit var retcode: HttpRetcode
            // This makes up to three posts: success stops the loop, a terminal failure ends it
            // with success false, and other failures consult the callbacks and retry. For example,
            // transient, transient, success yields onSuccess after the third post.
            for (trial in 1..maxTrials) {
                retcode = HttpTransceiver().post(uri, jsonObj.toString())
                success = when {
                    retcode.isSuccess -> {
                        Log.v(LOG_TAG, "Upsert trial succeeds")
                        true
                    }
                    retcode.isTerminalFailure -> {
                        success = false
                        break
                    }
                    else -> {
                        Log.v(LOG_TAG, "Upsert trial fails")
                        // Callbacks are asked until one of them handles the error
                        var somebodyHasBeenCalled = false
                        // The short-circuit skips every callback after the first one that returns
                        // true. A handled error stops retrying with success still null, so
                        // onFinalError follows.
                        for (cb in callbacks) {
                            if (somebodyHasBeenCalled || cb?.onSingleError(retcode) == true)
                                somebodyHasBeenCalled = true
                        }
                        if (somebodyHasBeenCalled) break
                        null
                    }
                }

                if (success == true) break
            }

            if (success == true)
                callbacks.forEach { if (it != null) { it.onSuccess(retcode) } }
            else if (success == false || success == null)
                callbacks.forEach { if (it != null) { it.onFinalError(retcode) } }
        }

        // The state is reset right after submitting, so a new batch can open while this request is
        // still in flight.
        state.set(State.None)
    }

    data class Job(val name: String, val jsonObject: JSONObject, val callbacks: TransactionCallbacks?)

    /**
     * commit wraps the current JSON and callbacks into a Job and passes it to onPosted, which is
     * onJobCommitted.
     */
    class JobHandle(private val onPosted: (job: Job) -> Unit) {
        private var transactionCallbacks: TransactionCallbacks? = null
        private var draftJson = JSONObject()
        private val isCommitted = AtomicBoolean(false)

        fun addJson(jsonObject: JSONObject): JobHandle {
            draftJson = jsonObject
            return this
        }

        fun addCallbacks(callbacks: TransactionCallbacks?): JobHandle {
            transactionCallbacks = callbacks
            return this
        }

        fun addOnUpsertCallback(
            onSuccessCb: (HttpRetcode) -> Unit,
            onFailureCb: (HttpRetcode) -> Unit,
            onSingleFailureCb: (HttpRetcode) -> Boolean
        ) = addCallbacks(object : TransactionCallbacks {
            override fun onSuccess(retcode: HttpRetcode) = onSuccessCb(retcode)
            override fun onFinalError(error: HttpRetcode) = onFailureCb(error)
            override fun onSingleError(error: HttpRetcode): Boolean = onSingleFailureCb(error)
        })

        /**
         * Only the first commitIfNot call commits, and commit itself ignores the flag.
         */
        fun commitIfNot(name: String) = if (isCommitted.compareAndSet(false, true)) commit(name) else this

        fun commit(name: String) = this.also {
            if (uri.isBlank()) Log.wtf(LOG_TAG, "Commit a job after logout!\nDebugUtils.stackTrace(10))")
            onPosted(Job(name, draftJson, transactionCallbacks))
        }
    }
}
