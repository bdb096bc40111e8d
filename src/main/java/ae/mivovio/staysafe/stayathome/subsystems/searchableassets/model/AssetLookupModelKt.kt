/*
 * Counts an IntRange's elements: 5..9 gives 5, 9..5 gives 0.
 */
@file:JvmName("AssetLookupModelKt")

package ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model

import kotlin.ranges.IntRange

internal fun IntRange.size(): Int {
    return if(isEmpty())
        0
    else
        last-first+1
}
