/*
 * Runs an Android Looper on a thread that starts as soon as the object is built, and accepts
 * lambdas or Runnables posted to it. Work posted before the thread creates its Handler waits in
 * earlyBirds and runs first. Each job is wrapped so its exceptions are logged rather than ending
 * the thread. shutdown posts a final job that quits the looper, after which state moves to DEAD
 * and post returns null.
 */
package ae.mivovio.staysafe.stayathome.utils.threading

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

class LooperThread {

    private val runnableWrapper = RunnableWrapper()
    private val thread = Thread(runnableWrapper)

    var state = State.INITIALISING
        private set

    private var handler: Handler? = null
    private var looper: Looper? = null
    private val earlyBirds = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Wraps a function so that it exits gracefully and catches exceptions.
     */
    private val wrap: (() -> Unit) -> (() -> Unit) = { lambda ->
        {
            try {
                lambda()
            } catch (exit: Exit) {
                Log.d(LOG_TAG, "Exiting")
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }
    }

    init {
        thread.start()
    }

    fun setName(name: String): LooperThread {
        if (isValid(this))
            thread.name = name
        return this
    }

    fun interrupt() {
        looper?.thread?.interrupt()
    }

    fun cleanup() {
        handler?.removeCallbacksAndMessages(null)
    }

    fun post(job: () -> Unit, delay: Long = 0): LooperThread? {
        synchronized(this) {
            if (isValid(this)) {
                val function = wrap(job)

                // While the handler doesn't exist yet, post yields null, and the wrapped job goes
                // to earlyBirds. Those queued jobs run at startup without their delay.
                val posted = if (delay <= 0) {
                    handler?.post { function() }
                } else {
                    handler?.postDelayed({ function() }, delay)
                }

                if (posted == null)
                    earlyBirds.offer(function)

                return this
            }
            return null
        }
    }

    fun postDelayed(runnable: Runnable, delay: Long): LooperThread? {
        return post({ runnable.run() }, delay)
    }

    fun post(runnable: Runnable): LooperThread? {
        return post(job = { runnable.run() })
    }

    fun shutdown(): LooperThread? {
        return Companion.shutdown(this)
    }

    private inner class RunnableWrapper : Runnable {

        override fun run() {
            Looper.prepare()

            // post holds the same lock, so a concurrent post either sees the new handler or has
            // already queued into earlyBirds before the drain below. Either way, no job is lost.
            synchronized(this@LooperThread) {
                looper = Looper.myLooper()
                handler = Handler()
                state = State.LOOPING
            }

            try {
                handleImmediateRunnables(earlyBirds)
            } catch (exit: Exit) {
                state = State.SHUTTING_DOWN
            }

            if (state == State.LOOPING)
                Looper.loop()

            cleanup()

            handler = null

            state = State.DEAD

            val thread = Thread.currentThread()
            Log.v(LOG_TAG, "Thread named ${thread.name} dies")
        }
    }

    private fun handleImmediateRunnables(immediateRunnables: ConcurrentLinkedQueue<() -> Unit>) {
        var function = immediateRunnables.poll()
        while (function != null) {
            function.invoke()
            function = immediateRunnables.poll()
        }
    }

    enum class State {
        INITIALISING, LOOPING, SHUTTING_DOWN, DEAD
    }

    companion object {

        private const val LOG_TAG = "LooperThread"

        private class Exit : RuntimeException()

        private fun isValid(looper: LooperThread?): Boolean {
            return looper != null && looper.state != State.SHUTTING_DOWN && looper.state != State.DEAD
        }

        fun shutdown(looperThread: LooperThread): LooperThread? {
            if (isValid(looperThread)) {

                // The quit job must be posted before the state becomes SHUTTING_DOWN, because post
                // refuses work once isValid fails. Holding the lock means posts from other threads
                // then see SHUTTING_DOWN and return null.
                synchronized(looperThread) {
                    looperThread.post({
                        quitLooper(looperThread)
                        throw Exit()
                    })

                    looperThread.state = State.SHUTTING_DOWN
                }
            }
            return null
        }

        /**
         *
         * You should always shutdown, not quit.
         */
        private fun quitLooper(looperThread: LooperThread) {
            synchronized(looperThread) {
                // Quitting makes Looper.loop return in run, which clears callbacks and marks the
                // thread DEAD. Nulling looper makes any later interrupt do nothing.
                looperThread.looper?.quit()
                looperThread.looper = null
            }
        }
    }
}
