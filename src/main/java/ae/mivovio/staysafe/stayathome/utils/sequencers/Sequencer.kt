/*
 * Collects named actions in a concurrent queue and runs them either one after another on the
 * caller's thread or in parallel on an executor. Each step's outcome and elapsed time are logged.
 * Both execute methods remove steps from the queue as they take them, so a drained sequencer can
 * be refilled with addStep and run again. executeSimultaneously uses threadExecutor when it is
 * set, otherwise the JobManager pool, and returns a latch for the caller to await.
 */
package ae.mivovio.staysafe.stayathome.utils.sequencers

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

class Sequencer(private val name: String,
                private val logTag: String)
{
    var threadExecutor: ExecutorService? = null

    /**
     * Thrown from a step to stop it early; executeAll logs it at debug level rather than as a
     * failure, while executeSimultaneously treats it like any other throwable.
     */
    class AbortException : RuntimeException()

    /**
     * A concurrent queue, so steps can be added from other threads while an execute method is
     * draining it.
     */
    private val steps = ConcurrentLinkedQueue<Step>()

    fun addStep(name: String, action: () -> Unit) {
        steps.add(Step(name, action))
    }

    // Executes the steps on the calling thread.
    fun executeAll() {
        while (true) {
            // poll removes the step, so a step added while the loop runs is still picked up, and
            // an empty queue ends the loop.
            val step = steps.poll() ?: break
            val stepName = step.name
            val action = step.action

            val watch = Stopwatch()
            try {
                action.invoke()

                Log.v(logTag, "$name: $stepName succeeds after ${watch.elapsed()}ms")
            } catch (e: AbortException) {
                Log.d(logTag, "$name: $stepName aborts after ${watch.elapsed()}ms") // This is ok.
            } catch (e: Exception) {
                Log.w(logTag, "$name: $stepName fails on $e after ${watch.elapsed()}ms")
            }
        }
    }

    // Executes the steps on the thread executor's threads. The sequence of the steps is not fixed, so if order of
    // execution is important, do not use this. Give up control and await the CountDownLatch to continue your
    // processing.
    fun executeSimultaneously(): CountDownLatch{
        // Draining the queue first makes the latch count equal to the exact number of steps being
        // submitted.
        val pending = ArrayList<Step>()

        while (true) {
            val step = steps.poll() ?: break
            pending.add(step)
        }

        // With zero steps the latch starts at zero, so await returns at once.
        val gate = CountDownLatch(pending.size)

        pending.forEach { step ->
            val executor = threadExecutor ?: JobManager.getPool()

            executor?.submit(Runnable {
                val watch = Stopwatch()
                Thread.currentThread().name = step.name
                try {
                    Log.v(logTag, "$name: Step ${step.name} begins")
                    step.action.invoke()
                    Log.v(logTag, "$name: Step ${step.name} completes after ${watch.elapsed()}")
                } catch(e: Throwable) {
                    Log.e(logTag, "$name: Step ${step.name} completes with $e after ${watch.elapsed()}")
                } finally {
                    // Counting down in finally lets the latch reach zero even when a step throws.
                    gate.countDown()
                }
            })
        }

        return gate
    }

    private data class Step (val name: String,
                             val action: ()->Unit)
}
