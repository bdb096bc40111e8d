/*
 * Orders messages newest first by passing createdAt to compareValues in swapped order, so a later
 * message sorts ahead of an earlier one.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage

import kotlin.comparisons.compareValues

/**
 * Sorted new to old
 */
internal class CreatedAtDescendingComparator() : Comparator<WellaNorMessage> {
    override fun compare(o1: WellaNorMessage, o2: WellaNorMessage): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
