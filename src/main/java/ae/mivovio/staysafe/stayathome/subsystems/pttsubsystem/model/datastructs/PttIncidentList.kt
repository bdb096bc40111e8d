/*
 * An immutable snapshot of incident descriptors, marked as cached or fresh and stamped with its
 * creation time, which age measures from.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

data class PttIncidentList(
    val items: List<PttIncidentDescriptor>,
    val fromCache: Boolean,
    val lastUpdated: Long = TimeCalc.currMs()
) {
    val everUpdated : Boolean get() = lastUpdated > 0
    val isEmpty: Boolean get() = items.isEmpty()
    fun age(): Long = TimeCalc.msSince(lastUpdated)
}
