package ae.mivovio.staysafe.stayathome.utils.time

import java.util.Date

/**
 * Strict comparison: a date equal to now is not future.
 */
fun Date.isFuture(): Boolean =
    this.time > TimeCalc.currMs()
