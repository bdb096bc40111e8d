package ae.mivovio.staysafe.stayathome.utils.threading

/**
 * Utility stopwatch. Not thread safe.
 */
open class Stopwatch {
    /**
     * nanoTime is monotonic, so intervals ignore wall-clock changes; timing starts at
     * construction.
     */
    private val refTime = wallCount()
    private var lapTime = refTime

    private fun wallCount() = System.nanoTime()

    fun elapsed(): Long {
        return toMillis(wallCount() - refTime)
    }

    fun lapTime(): Long {
        return toMillis(wallCount() - lapTime)
    }

    /**
     * @return previous lap since last invocation of [lap]
     */
    fun lap(): Long {
        val nanos = wallCount()
        val delta = nanos - lapTime
        lapTime = nanos
        return toMillis(delta)
    }

    private fun toMillis(time: Long): Long {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return time / 1000000
    }
}
