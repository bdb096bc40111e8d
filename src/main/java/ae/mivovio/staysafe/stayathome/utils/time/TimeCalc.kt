/*
 * Millisecond wall-clock helpers built on System.currentTimeMillis, with differences to or from a
 * reference time and limits for plausible timestamps.
 */
package ae.mivovio.staysafe.stayathome.utils.time

import kotlin.ranges.IntRange
import kotlin.ranges.LongRange

object TimeCalc {

    @JvmStatic
    fun currMs(): Long =
        System.currentTimeMillis()

    @JvmStatic
    fun msSince(refTimeMs: Long): Long =
        currMs() - refTimeMs

    @JvmStatic
    fun secSince(refTimeMs: Long): Long =
        msSince(refTimeMs) / 1000

    /**
     * Takes an interval in seconds and returns an absolute time in milliseconds.
     */
    @JvmStatic
    fun futureSec(maxInterval: Long): Long =
        currMs() + maxInterval * 1000

    @JvmStatic
    fun msTo(timeMs: Long): Long =
        timeMs - currMs()

    @JvmStatic
    fun secTo(timeMs: Long): Long =
        msTo(timeMs) / 1000

    /**
     * Rejects zero, negative values and anything past nextCentury.
     */
    @JvmStatic
    fun isTimeStampIllegal(timeStampMillis: Long): Boolean =
        1 > timeStampMillis
                || nextCentury < timeStampMillis

    // 100 years of 364 days from first use
    private val nextCentury: Long by lazy { currMs() + 3_144_960_000_000L }

    @JvmStatic
    fun isFuture(timeMs: Long): Boolean =
        msTo(timeMs) > 0

    /**
     * The current instant counts as past, so isFuture and isPast never both hold.
     */
    @JvmStatic
    fun isPast(timeMs: Long): Boolean =
        msTo(timeMs) <= 0

    val now: Long
        get() = currMs()

    /**
     * Both ends use one clock reading, and 1000L keeps the multiply in Long, so 10..20 becomes
     * now+10_000..now+20_000.
     */
    fun rangeSec(secRange: IntRange): LongRange {
        val now = currMs()
        val toMs = { sec: Int -> now + sec * 1000L }
        return LongRange(toMs(secRange.start), toMs(secRange.endInclusive))
    }
}
