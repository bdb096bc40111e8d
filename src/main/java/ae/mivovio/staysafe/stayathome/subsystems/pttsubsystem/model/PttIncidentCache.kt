package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentList
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.dropLastSafe
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import kotlin.math.max

/**
 * Incident descriptors are kept in one list, most recently modified first. A total of -1 means no
 * query has returned yet, so the next call always clears and refetches.
 */
class PttIncidentCache {
    private val cachedIncidents: ArrayList<PttIncidentDescriptor> = arrayListOf()
    private var cacheTimeStamp: Long = -1L
    private var totalFromLastCall = -1

    /** @description: Copies the descriptor into the cached entry of the same channel, adding one if none exists */
    fun updateDescriptor(incidentDescriptor: PttIncidentDescriptor?) = incidentDescriptor?.let {
        (cachedIncidents.find { (it.pttChannelId == incidentDescriptor.pttChannelId) }
            ?: PttIncidentDescriptor().also { cachedIncidents.add(it) }).also { descriptor ->
                descriptor.duplicate(incidentDescriptor)
            }
    } ?: PttIncidentDescriptor()

    fun getValues(range: IntRange, onMiss: (range: IntRange) -> PttQuery3Result?, forceQuery: Boolean = false):
            PttIncidentList {
        // An index is a miss when it lies past the end of the list or its entry is not valid.
        val testFunc: (index: Int) -> Boolean = { (cachedIncidents.getOrNull(it)?.isValid() != true) }

        /**
         * forceQuery or a small (or not yet known) total invalidates the whole cache
         */
        val clear = (forceQuery || (totalFromLastCall < 20))

        // For example, with range 0..9 and misses at 3 and 7, this gives 3..7. With no misses, it
        // gives 0..-1, which is empty and skips the query. When clearing, it refetches from 0 so
        // that earlier indices are not lost.
        val liftedRange =
            if (clear.not()) IntRange(range.find(testFunc) ?: 0, range.findLast(testFunc) ?: -1)
            else IntRange(0, range.last)
        if (liftedRange.isEmpty().not()) {
            val result = onMiss(liftedRange)
            result?.apply {
                // This total decides whether the next call clears the cache (below 20) or fetches
                // only the missing indices.
                totalFromLastCall = total //It is usefull to cache it

                val incidentIds = incidents.map { it.incidentId }.toSet()
                updateCache(clear, incidentIds, result)
            }
        }
        return PttIncidentList(
            cachedIncidents,
            fromCache = liftedRange.isEmpty(),
            cacheTimeStamp
        )
    }

    @Synchronized
    private fun updateCache(
        clear: Boolean,
        incidentIds: Set<Long>,
        result: PttQuery3Result
    ) {
        //Clears cache
        if (clear) cachedIncidents.clear()
        else cachedIncidents.removeAll { incidentIds.contains(it.incidentId) }

        //Add new incidents to cache
        cachedIncidents.addAll(result.incidents.map { item ->
            generateDescFromQ3Data(item)
        })
        //Most recently modified first
        if (cachedIncidents.size > 1) {
            // Sorting after the insert changes which incident sits at each index that later ranges
            // refer to.
            cachedIncidents.sortByDescending { it.modifiedTimeStamp }
        }
        // This trims cached entries beyond the reported total, the least recently modified. For
        // example, 25 cached with a total of 22 drops the last 3.
        cachedIncidents.retainAll(cachedIncidents.dropLastSafe(cachedIncidents.size - result.total))
        cacheTimeStamp = TimeCalc.currMs()
    }

    /**@description: Fill Incident Channel Descriptor*/
    private fun generateDescFromQ3Data(it: PttQuery3Result.Incident): PttIncidentDescriptor {
        val incidentDescriptor = PttIncidentDescriptor();
        incidentDescriptor.name = it.incidentKindName
        incidentDescriptor.locationDisplayName = it.locationDisplayName
        incidentDescriptor.avatarUrl = it.incidentKindIconUrl
        incidentDescriptor.incidentKindName = it.incidentKindName
        incidentDescriptor.incidentTime = it.missionTime
        incidentDescriptor.pttChannelId = it.pttChannel
        incidentDescriptor.pttGroupName = it.pttGroupName
        incidentDescriptor.pttGroupMembersCount = it.pttMembersCount
        incidentDescriptor.incidentId = it.incidentId
        // incidentDescriptor is new, so this compares against the descriptor's default timestamp.
        incidentDescriptor.modifiedTimeStamp =
            max(it.pttLastConvesationDate, incidentDescriptor.modifiedTimeStamp)

        return incidentDescriptor
    }

    fun find(incidentId: Long) = synchronized(this) {
        cachedIncidents.find { it.incidentId == incidentId }
    }

    fun find(predicate: (pttIncidentDescriptor: PttIncidentDescriptor) -> Boolean) =
        synchronized(this) {
            cachedIncidents.find(predicate)
        }

    @Synchronized
    fun invalidateForIncidentId(incidentId: Long) {
        cachedIncidents.removeAll { it.incidentId == incidentId }
    }
}
