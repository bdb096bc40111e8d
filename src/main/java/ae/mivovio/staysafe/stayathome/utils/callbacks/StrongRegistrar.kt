package ae.mivovio.staysafe.stayathome.utils.callbacks

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds listeners strongly under generated tokens. Tokens count up from "SUBSCRIBER#1", so
 * registering the same listener twice yields two tokens and two calls.
 */
abstract class StrongRegistrar<T> {

    private val repo = ConcurrentHashMap<String, T?>()
    private val serial = AtomicInteger(0)

    private fun generateId() = "SUBSCRIBER#${ serial.incrementAndGet() }"

    /** Register a generic subscriber in the callback mapper
    @param listener a callback
     */
    fun register(listener : T): String {
        val token = generateId()
        repo[token] = listener
        return token
    }

    /**
     * A null identifier is ignored.
     */
    fun unregister(identifier : String?) {
        if (identifier != null) {
            repo -= identifier
        }
    }

    fun clear() {
        repo.clear()
    }

    fun isEmpty() : Boolean = repo.isEmpty()

    /**
     * Returns a snapshot, so callbacks may register or unregister during iteration. Its order
     * follows the hash map, not the order of registration.
     */
    open fun getCallees() : List<T> {
        val nullableCallbacks = repo.values.toList()
        return nullableCallbacks.filterNotNull()
    }
}
