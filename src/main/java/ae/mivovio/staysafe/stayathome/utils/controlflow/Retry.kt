/*
 * Runs suspend operations repeatedly until they report a final outcome or run out of attempts. The
 * instance method runs its attempts inside an async coroutine on the given scope, waiting a
 * growing delay between them. It records each resulting Deferred in a concurrent queue, so
 * cancelJobs can cancel every one still running. TrialResult carries a three-state verdict where
 * null asks for another attempt. The companion helpers retry in place without delays, passing a
 * count that falls on each call.
 */
package ae.mivovio.staysafe.stayathome.utils.controlflow

import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay

class Retry(private val coroutineScope: CoroutineScope) {

    constructor(cor: Cor) : this(cor.scope)

    private val pendingJobs = ConcurrentLinkedQueue<Job>()

    suspend fun <T> exponentialBackOffAsync(
            retries: Int = 3,
            firstBackOffSec: Int = 5,
            maxBackOffSec: Int = 300,
            function: suspend (Int) -> TrialResult<T>
    ): Deferred<TrialResult<T>> {
        // Drops finished or cancelled jobs first, so the queue only holds the ones cancelJobs may
        // still need to stop.
        pendingJobs.removeAll { it.isCompleted || it.isCancelled }

        // Stays at (null, null) if every attempt throws, so the caller then sees keepTrying as
        // true.
        var lastResult = TrialResult<T>(null, null)

        val deferred = coroutineScope.async {
            for (attempt in 0 until retries) {
                try {
                    lastResult = function(attempt)
                    if (!lastResult.keepTrying) return@async lastResult
                } catch (ex: Exception) {
                    Log.printStackTrace("Retry", "Exponential backoff fails on $ex ")
                }

                // Wait grows as 2^(attempt-1) seconds on top of the first back-off, capped at maxBackOffSec
                val delayTimeSec = min(maxBackOffSec, firstBackOffSec + (if (attempt == 0) 0 else 1 shl (attempt - 1)))
                // With the defaults the waits are 5, 6 and 7 seconds; a wait also follows the last
                // attempt before lastResult is returned.
                delay(1000L * delayTimeSec)
            }
            return@async lastResult
        }

        // The job is registered after async has started it, so cancelJobs can reach it.
        pendingJobs.add(deferred)
        return deferred
    }

    fun cancelJobs() {
        pendingJobs.processAll {
            try {
                if (!it.isCompleted && !it.isCancelled) {
                    it.cancel()
                    it.cancelChildren()
                }
            } catch (ex: Exception) {
            }
        }
    }

    // success == null means the outcome is not final yet and another attempt should be made
    data class TrialResult<T>(val success: Boolean?, val result: T? = null) {
        fun isFinalSuccess(): Boolean = success == true
        val keepTrying: Boolean get() = success == null
    }

    companion object {
        suspend fun untilSuccess(
                retries: Int = 3,
            action: suspend (Int) -> Boolean
        ): Boolean {
            var success = false
            // Passes the attempts left, which is 3, 2, 1 for retries = 3; once action has returned
            // true, later iterations skip it.
            for (i in retries downTo 1) {
                if (!success) {
                    success = action(i)
                }
            }

            return success
        }

        suspend fun <T> withResult(
                retries: Int = 3,
                action: suspend (Int) -> T
        ): T? {
            var result: T? = null
            for (i in retries downTo 1) {
                // A null result counts as failure, so the first non-null value stops further
                // calls.
                if (result == null)
                    result = action(i)
            }

            return result
        }

        fun <T> doWhileStyle(retries: Int, stopPred:(T)->Boolean, f:(Int)->T): T {
            var retriesLeft = retries

            while(true){
                val output = f(retriesLeft)
                // f runs at most retries + 1 times, with retriesLeft going down to 0, and its last
                // output is returned even if stopPred never held.
                if (retriesLeft<=0 || stopPred(output)) return output
                retriesLeft--
            }
        }
    }
}
