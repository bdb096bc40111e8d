/*
 * Keeps an in-memory list of PTT streams and a separate department list, and every public method
 * is synchronized on the cache instance. merge folds batches of streams into the list and stamps
 * refTs, which isValidBySec compares against an age limit the caller gives. invalidate empties the
 * list and zeroes the stamp but leaves the departments, which carry their own timestamp.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import io.wellanor.wellanorSdk.WellaNorChannel

class RawChannelCache {
    private var refTs: Long = 0
    private val channels: ArrayList<PttStream> = ArrayList(120)
    private val departments: Departments = Departments()

    @Synchronized
    fun invalidate() {
        channels.clear()
        refTs = 0
    }

    // Replaces cached channels with valid updates of the same id, then appends channels not cached yet
    @Synchronized
    fun merge(values: Collection<PttStream?>) {
        // Keeps only non-null, valid streams that have a non-null id; toMap lets the last stream
        // win when ids repeat, so for two streams both with id A, the second one is used.
        val newChannelsById = values.map { Pair(it?.channelDesc?.id, it) }.filter { (id, stream) -> id != null && stream != null && stream.isValid() }.toMap()
        // Snapshot of the ids cached before this merge, taken first so that streams replaced in
        // the loop below are not appended a second time.
        val prevChannelsById = channels.associateBy({ it.channelDesc?.id }, { it }).filterKeys { it != null }
        for (i in channels.indices) {
            val channel = channels[i]
            channels[i] = newChannelsById[channel.channelDesc?.id] ?: channel
        }
        // Valid streams with no id never match a cached key, so they are always appended.
        // With duplicate ids, only the stream that won in newChannelsById is appended.
        channels.addAll(values.filterNotNull().filter {
            val id = it.channelDesc?.id
            it.isValid() && id !in prevChannelsById.keys && (id == null || newChannelsById[id] === it)
        })
        refTs = TimeCalc.currMs()
    }

    @Synchronized
    fun deleteChannel(channel: WellaNorChannel?) {
        // A null channel gives a null id, which removes every cached stream whose id is null.
        channels.removeAll { it.channelDesc?.id == channel?.id }
    }

    @Synchronized
    fun getAll(predicate: (PttStream) -> Boolean = { true }): List<PttStream> {
        return channels.filter(predicate)
    }

    @Synchronized
    private fun getAgeSec(): Long {
        return TimeCalc.secSince(refTs)
    }

    @Synchronized
    fun isValidBySec(sec: Int): Boolean {
        // An empty cache is never fresh; otherwise, after a merge 10 s ago, isValidBySec(30) is
        // true and isValidBySec(10) is false.
        return channels.isNotEmpty() && getAgeSec() < sec.toLong()
    }

    @Synchronized
    fun first(predicate: (PttStream) -> Boolean = { true }): PttStream? {
        return channels.firstOrNull(predicate)
    }

    @Synchronized
    fun getDepartmentsIfValid(predicate: (Departments) -> Boolean): Departments? {
        // Returns the cached Departments object itself, so the caller reads it outside this lock.
        if (predicate(departments))
            return departments
        return null
    }

    @Synchronized
    fun setDepartments(departments: ArrayList<UserDetails.Department>) {
        this.departments.set(departments)
    }

    data class Departments(val departments: ArrayList<UserDetails.Department> = ArrayList(), var ts: Long = TimeCalc.currMs()) {
        fun set(departments: ArrayList<UserDetails.Department>) {
            this.departments.clear()
            this.departments.addAll(departments)
            ts = TimeCalc.currMs()
        }
    }
}
