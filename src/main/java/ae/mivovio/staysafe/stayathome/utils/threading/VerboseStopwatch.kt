/*
 * Logs elapsed time for named checkpoints, measured from the moment each stopwatch is constructed.
 * A shared, name-keyed registry lets separate callers log against the same start time.
 */
package ae.mivovio.staysafe.stayathome.utils.threading

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import java.util.concurrent.ConcurrentHashMap

class VerboseStopwatch (
    var tag: String,
    var name: String,
    decimalAccuracy: Int)
{
    // Out of range: full-precision seconds; otherwise seconds truncated to whole milliseconds
    private val displayMethod =
        if (0 > decimalAccuracy || decimalAccuracy > 3)
            ({ ns: Long -> (ns / 1_000_000_000.toDouble()).toString() })
        else
            ({ ns: Long -> ((ns / 1_000_000).toDouble() / 1_000.toDouble()).toString() })

    /**
     * Defaults to three decimals, which picks the millisecond branch of displayMethod.
     */
    constructor(tag: String, name: String): this(tag, name, 3)

    private val refTime = System.nanoTime()

    private val elapsedNs
        get() = System.nanoTime() - refTime

    /**
     * The start is never reset, so each caption shows total time since construction; 1_234_567_890
     * ns prints as "(1.234)".
     */
    fun log(caption: String) {
        Log.d(
            tag,
            "(${displayMethod(elapsedNs)}): $name/$caption"
        )
    }

    companion object {
        private val instances = ConcurrentHashMap<String, VerboseStopwatch>()

        /**
         * putIfAbsent returns null only when this call stored the new instance, which is then read
         * back. An existing name keeps its first tag, and the extra instance built here is
         * dropped.
         */
        fun collective(tag: String, name: String) =
            instances.putIfAbsent(
                name,
                VerboseStopwatch(tag, name)
            ) ?: instances[name]!!
    }
}
