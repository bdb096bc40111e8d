/*
 * Holds a value and calls onChange with the old and new values after each set or successful
 * compareAndSet. It does so even when the two values are equal, on the calling thread, while
 * holding the object's lock.
 */
package ae.mivovio.staysafe.stayathome.utils.threading

import kotlin.properties.Delegates

/**
 * Wraps a value
 */
class SupervisedAtomic<T>(initial: T, onChange: (T, T) -> Unit) {
    var onChange: (T, T) -> Unit = onChange
    private var data: T by Delegates.observable(initial) { _, oldValue, newValue ->
        this.onChange(oldValue, newValue)
    }

    fun get(): T {
        return data
    }

    @Synchronized
    fun set(state: T) {
        data = state
    }

    @Synchronized
    fun compareAndSet(required: T, to: T): Boolean {
        return if (data == required) {
            data = to
            true
        } else {
            false
        }
    }
}
