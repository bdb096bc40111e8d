package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.utils.reference_counting.ReferenceCounter

/**
 * App-wide reference counter of "non trivial" usages.
 */
internal class AppRefCounter private constructor() {
    /**
     * One lazily created counter serves the whole app, so each start() should be paired with one
     * end().
     */
    companion object {
        /**
         * Get the instance of reference counter.
         */
        val instance: AppRefCounter by lazy { AppRefCounter() }

        /**
         * Marks the start of one "non trivial" usage.
         */
        fun start(): Boolean = instance.referenceCounter.take()

        /**
         * Marks the completion of a "non trivial" usage.
         */
        fun end(): Boolean = instance.referenceCounter.give()
    }

    private val referenceCounter = ReferenceCounter()
}
