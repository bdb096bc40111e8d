/*
 * Checks the coroutine helpers. launchUI must queue its block on the main looper even when called
 * there, so a test sees a block run only after idling that looper. safeResume must deliver only
 * the first value to a continuation. Cor must run work on a thread named from its context, keep
 * accepting launches after one fails, and run nothing once shut down; CorPool must map each key to
 * one runner.
 */
package ae.mivovio.staysafe.stayathome.utils.coroutines

import android.app.Application
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoroutinesTest {

    @Test
    fun launchUIIsPostedEvenFromTheMainThread() {
        var ranOn: Thread? = null
        // The Robolectric test thread is the main looper thread, so ranOn still being null shows
        // the block was queued, not run inline.
        launchUI { ranOn = Thread.currentThread() }
        assertNull(ranOn)
        // Idling runs the queued tasks, among them the launchUI block.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun launchUIFromAnotherThreadRunsOnTheMainThread() {
        var ranOn: Thread? = null
        val launched = CountDownLatch(1)
        // The latch makes sure launchUI has been called before the main looper is idled; the block
        // itself runs only when the looper is idled.
        Thread { launchUI { ranOn = Thread.currentThread() }; launched.countDown() }.start()
        assertTrue(launched.await(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun safeResumeKeepsTheFirstValue() {
        val received = mutableListOf<Result<String>>()
        // This continuation throws IllegalStateException on a second resumeWith, so the test fails
        // unless safeResume keeps a second value from reaching it.
        val continuation = object : Continuation<String> {
            private var resumed = false
            override val context = EmptyCoroutineContext
            override fun resumeWith(result: Result<String>) {
                check(!resumed) { "Already resumed" }
                resumed = true
                received.add(result)
            }
        }
        safeResume(continuation, "first")
        // The extension form is used for the second call, so both forms take part in the check.
        continuation.safeResume("second")
        assertEquals(listOf(Result.success("first")), received)
    }

    @Test
    fun corRunsOnItsOwnThreadsAndOutlivesAFailedLaunch() {
        val cor = Cor(Cor.singleThreadContext("TestCor"))
        // The block runs on the Cor's thread, whose name is expected to start with the name given
        // to singleThreadContext.
        val threadName = runBlocking { cor.withContext { Thread.currentThread().name } }
        assertTrue(threadName.startsWith("TestCor"))

        // join waits until the failing launch has ended before the next launch is made.
        runBlocking { cor.launch { throw IllegalStateException("boom") }.join() }
        val afterFailure = CountDownLatch(1)
        // This launch runs on the Cor thread, so the test waits on a latch up to five seconds
        // rather than assuming it has run.
        cor.launch { afterFailure.countDown() }
        assertTrue(afterFailure.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun corRunsNothingAfterShutdown() {
        val context = Cor.singleThreadContext("Stopped")
        val cor = Cor(context)
        cor.shutdown()
        // Shutdown is expected to clear the context's pool to null.
        assertNull(context.pool)
        var ran = false
        // join still returns, but the block is expected never to run.
        runBlocking { cor.launch { ran = true }.join() }
        assertFalse(ran)
    }

    @Test
    fun corPoolGivesOneKeyAlwaysTheSameRunner() {
        // Three runners: one key always gives the identical runner (checked with ===), and keys 0
        // to 29 together reach exactly three distinct runners.
        val pool = CorPool<Long>(3, "Pool")
        assertTrue(pool.get(42L) === pool.get(42L))
        assertEquals(3, (0L until 30L).map { pool.get(it) }.toSet().size)
    }
}
