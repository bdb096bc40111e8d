package ae.mivovio.staysafe.stayathome.utils.collectionsutils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Histogram<T> {
    private val histogram = ConcurrentHashMap<T, AtomicInteger>()

    constructor()
    constructor(collection: Collection<T>) {
        count(collection)
    }

    fun count(collection: Collection<T>) {
        collection.forEach {
            addToCount(it)
        }
    }

    fun addToCount(element: T) {
        // putIfAbsentLazy gives one shared counter per key, so concurrent increments all add up.
        histogram.putIfAbsentLazy(element) { AtomicInteger() }.incrementAndGet()
    }

    fun bins():List<Pair<T, Int>> {
        return histogram.entries.map { Pair(it.key, it.value.get()) }
    }

    /**
     * Keys are kept, so bins() keeps listing them with 0 until they are counted again.
     */
    fun reset() {
        histogram.values.forEach {
            it.set(0)
        }
    }
}
