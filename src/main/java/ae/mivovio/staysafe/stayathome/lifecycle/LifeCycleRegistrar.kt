package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.os.Bundle
import java.util.concurrent.CountDownLatch

class LifeCycleRegistrar : WeakRegister<LifeCycleRegistrar.LifeCycleListener>() {
    /**
     * Simple wrapper to make sure that the called implementations are really done.
     */
    class MarkDone(size: Int) {
        /**
         * The count equals the number of listeners called, so await returns only after each one
         * calls done once.
         */
        private val latch = CountDownLatch(size)

        fun done() = latch.countDown()

        fun await() {
            // An interrupt ends the wait even if some listeners never called done.
            try {
                latch.await()
            } catch (ex: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    interface LifeCycleListener {
        /**
         * Called as a reaction to the `event` being raised.
         *
         * Worker should also call [markDone] to let the app know, that it really ended its work.
         */
        fun onEvent(event: ShutdownEvents, bundle: Bundle, markDone: MarkDone)
    }

    enum class ShutdownEvents {
        /**
         * App is supposed to shut down.
         */
        STARTING_SHUTDOWN_EVENT,

        /**
         * Shut down is complete.
         */
        SHUTDOWN_COMPLETE_EVENT
    }

    /**
     * Add a receiver to notifications about [ShutdownEvents].
     */
    fun register(listener: LifeCycleListener) {
        // The listener is stored under every event name, so it receives both events.
        ShutdownEvents.values().forEach {
            register(it.name, listener)
        }
    }

    /**
     * Remove a listener from all [ShutdownEvents] notifications.
     */
    fun unregister(listener: LifeCycleListener) {
        ShutdownEvents.values().forEach {
            unregister(it.name, listener)
        }
    }

    /**
     * Announcing about a global shutdown.
     * Call all registered `callees` and return a [MarkDone] object to wait on.
     */
    fun announceShutdown(bundle: Bundle): MarkDone {
        return callInternal(ShutdownEvents.STARTING_SHUTDOWN_EVENT, bundle)
    }

    /**
     * Announcing about a shutdown completion.
     * Call all registered `callees` and return a [MarkDone] object to wait on.
     */
    fun announceShutdownComplete(bundle: Bundle): MarkDone {
        return callInternal(ShutdownEvents.SHUTDOWN_COMPLETE_EVENT, bundle)
    }

    /**
     * With no listeners the latch starts at zero and await returns at once.
     */
    private fun callInternal(event: ShutdownEvents, bundle: Bundle?): MarkDone {
        val callees = getCallees(event.name)

        // A listener that throws is logged and counted as done, so the count can still reach
        // zero.
        return MarkDone(callees.size).apply {
            callees.forEach {
                try {
                    // A null bundle becomes a fresh empty Bundle for each listener.
                    it.onEvent(event, bundle ?: Bundle(), this)
                } catch (ex: Exception) {
                    Log.printStackTrace(ex)
                    done()
                }
            }
        }
    }
}
