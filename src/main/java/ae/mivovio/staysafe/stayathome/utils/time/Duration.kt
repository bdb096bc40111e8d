/*
 * Splits a millisecond span into years, days, hours, minutes and seconds, each taken as a
 * remainder of the next larger unit.
 */
package ae.mivovio.staysafe.stayathome.utils.time

data class Duration(
    val years: Int,
    val days: Int,
    val hours: Int,
    val min: Int,
    val sec: Int

) {
    // A year is counted as 364 days
    constructor(ms: Long): this(
        (ms / 31_449_600_000L).toInt(),
        (ms % 31_449_600_000L / 86_400_000L).toInt(),
        (ms % 86_400_000L / 3_600_000L).toInt(),
        (ms % 3_600_000L / 60_000L).toInt(),
        (ms % 60_000L / 1_000L).toInt()
    )
}
