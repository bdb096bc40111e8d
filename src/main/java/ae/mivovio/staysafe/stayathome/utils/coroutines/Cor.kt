package ae.mivovio.staysafe.stayathome.utils.coroutines

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * A coroutine runner bound to its own pool of named threads. Everything launched on it, or run
 * through withContext, executes on that pool.
 *
 * cancel() stops what was launched and leaves the runner usable; shutdown() also stops the threads,
 * after which nothing launched on it runs.
 */
class Cor(private val threads: ThreadContext) {

    constructor(threadCount: Int, name: String) : this(fixedThreadContext(threadCount, name))

    private val job = SupervisorJob()

    /**
     * A failing coroutine is logged; it neither cancels its siblings nor kills the process.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(LOG_TAG, "Coroutine on ${threads.name} fails on $throwable")
    }

    val scope = CoroutineScope(threads.dispatcher + job + errorHandler)

    fun launch(f: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = f)

    /**
     * Runs f on this runner's threads and suspends the caller until it returns or throws.
     */
    suspend fun <T> withContext(f: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.withContext(threads.dispatcher, f)

    fun cancel() {
        job.cancelChildren()
    }

    fun shutdown() {
        job.cancel()
        threads.shutdown()
    }

    /**
     * A named thread pool and its dispatcher. pool is null once the pool is shut down.
     */
    class ThreadContext(threadCount: Int, val name: String) {
        @Volatile
        var pool: ExecutorService? = Executors.newFixedThreadPool(threadCount, NamedThreadFactory(name))
            private set

        val dispatcher = pool!!.asCoroutineDispatcher()

        fun shutdown() {
            pool?.shutdown()
            pool = null
        }
    }

    private class NamedThreadFactory(private val name: String) : ThreadFactory {
        private val counter = AtomicInteger()

        override fun newThread(r: Runnable): Thread =
            Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    companion object {
        private const val LOG_TAG = "Cor"

        fun singleThreadContext(name: String) = ThreadContext(1, name)

        fun fixedThreadContext(threadCount: Int, name: String) = ThreadContext(threadCount, name)
    }
}
