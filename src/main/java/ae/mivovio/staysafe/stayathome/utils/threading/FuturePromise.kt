/*
 * Lets a value be pushed in from outside: resolve or reject stores it in the ResolvableCallable
 * and runs the task, which copies it into the FutureTask result and releases threads blocked in
 * get. The class's own State, not the FutureTask's, decides what isDone and isCancelled report.
 */
package ae.mivovio.staysafe.stayathome.utils.threading

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

/**
 * A Promise cast which can be resolved prior to being run
 * This is more of a Deferred, really.
 */
class FuturePromise<T>(private val callable: ResolvableCallable<T>) :
    FutureTask<T>(callable) {
    private val state = AtomicReference(State.UNDETERMINED)

    fun resolve(value: T): FuturePromise<T> {
        // The compare-and-set lets only the first resolve or reject store a value and run the
        // task. Later calls leave the stored result as it is.
        if (state.compareAndSet(State.UNDETERMINED, State.DONE)) {
            callable.setValue(value)
            run()
        }
        return this
    }

    fun reject(value: T) {
        if (state.compareAndSet(State.UNDETERMINED, State.CANCELLED)) {
            callable.setValue(value)
            run()
        }
        cancel(false)
    }

    override fun isCancelled(): Boolean {
        return state.get() == State.CANCELLED
    }

    override fun isDone(): Boolean {
        return state.get() != State.UNDETERMINED
    }

    /**
     * Blocks until resolve or reject has run the task. If get throws anything, including an
     * interruption, it returns onFail instead.
     */
    operator fun get(onFail: T): T {
        var result = onFail
        try {
            result = get()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return result
    }

    enum class State {
        UNDETERMINED, CANCELLED, DONE
    }

    class ResolvableCallable<T> : Callable<T> {
        private var response: T? = null
        fun setValue(response: T) {
            this.response = response
        }

        @Suppress("UNCHECKED_CAST")
        override fun call(): T {
            return response as T
        }
    }

    companion object {
        fun <T> create(): FuturePromise<T> {
            return FuturePromise(ResolvableCallable())
        }
    }
}
