package ae.mivovio.staysafe.stayathome.utils.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs f on the main thread. It is always posted, even from the main thread, so the caller goes on
 * before f starts.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun launchUI(f: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(Dispatchers.Main, block = f)

/**
 * Runs f on a background thread meant for blocking work.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun launchAsync(f: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(Dispatchers.IO, block = f)

/**
 * Resumes the continuation, ignoring a second resume of one already resumed.
 */
fun <T> safeResume(continuation: Continuation<T>, value: T) {
    try {
        continuation.resume(value)
    } catch (e: IllegalStateException) {
        // Already resumed.
    }
}

@JvmName("safeResumeExt")
fun <T> Continuation<T>.safeResume(value: T) = safeResume(this, value)

/**
 * Cancels the job; any exception from its cancellation handlers is swallowed.
 */
fun Job.safeCancel() {
    try {
        cancel()
    } catch (e: Exception) {
    }
}
