/*
 * Keeps a bounded in-memory history of location-related events in one lazily created instance and
 * can replay it to flag suspicious patterns. The record* methods wrap each event in a timestamped
 * HistoryItem subclass and append it to a concurrent queue capped at 1000 entries. history()
 * renders each entry as a formatted line. analyse() walks the queue oldest first, tracking the
 * current policy and the last sent sample time, to produce severity-ranked Issues.
 */
package ae.mivovio.staysafe.stayathome.model.location.bit

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Location

import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Class for logging interesting events
 */
class PMBit private constructor() {
    companion object {
        val instance by lazy { PMBit() }
        /**
         * Month-day and time only, with no year, in the device's default locale.
         */
        private val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

        private fun date(ms: Long) = formatter.format(ms)
    }

    fun recordSample(location: Location) = record(SampleDesc(location))
    fun recordBulk(bulk: Collection<Location>) = record(BulkDesc(bulk))
    fun recordState(fixedLocation: Location?) = record(StateDesc(fixedLocation))
    fun recordPolicyChange(min: Long, req: Long, max: Long) = record(Policy(min, req, max))

    private open class HistoryItem {
        // Captures when the item was recorded, not when the described event happened.
        val ts = TimeCalc.currMs()
        open fun describe() = ""
    }

    private class SampleDesc(val sampleTs: Long) : HistoryItem() {
        constructor(location: Location) : this(location.time)

        override fun describe() = "Location: ${date(sampleTs)}"
    }

    /**
     * An empty collection yields LongRange.EMPTY, which analyseBulk reports as an empty bulk.
     */
    private class BulkDesc(val timeRange: LongRange) : HistoryItem() {
        // range spans the earliest to the latest sample time of the bulk
        constructor(bulk: Collection<Location>) : this(
            bulk.mapNotNull { it?.time }.let { times ->
                times.minOrNull()?.let { min -> min..(times.maxOrNull() ?: Long.MAX_VALUE) }
                    ?: LongRange.EMPTY
            }
        )

        override fun describe() = "Bulk    : ${date(timeRange.first)}..${date(timeRange.last)}"
    }

    private class StateDesc(val fixedLocation: Location?) : HistoryItem() {
        override fun describe() =
            fixedLocation?.let { "Fixed: ${it.latitude},${it.longitude}" } ?: "No fixed"
    }

    private class Policy(val min: Long, val req: Long, val max: Long) : HistoryItem() {
        override fun describe() =
            "Policy  : $min < $req < $max"
    }

    private val historyRecords = ConcurrentLinkedQueue<HistoryItem>()

    fun history(): Array<String> =
        historyRecords.map { "${date(it.ts)}: ${it.describe()}" }.toTypedArray()

    private fun record(historyItem: HistoryItem) {

        historyRecords.add(historyItem)
        // Drops the oldest entries from the head until at most 1000 remain.
        while (historyRecords.size > 1000) {
            historyRecords.poll()
        }
    }

    /**
     * Severities used below run from 1 (too frequent calls, empty bulk) through 3 and 5 to 8
     * (retrospective data).
     */
    data class Issue(val ts: Long, val severity: Int, val string: String) {
        override fun toString(): String {
            return "${date(ts)}: [$severity] $string"
        }
    }

    /**
     * The policy in effect is the last Policy record seen, so samples recorded before any policy
     * record skip the policy-based checks.
     */
    fun analyse(): List<Issue> {
        var lastSentSampleTime = 0L
        var latestBulkTs = 0L

        var policy: Policy? = null

        val issues = LinkedList<Issue>()

        historyRecords.forEach { rec ->
            val issuesFound = when (rec) {
                is Policy -> {
                    policy = rec
                    null
                }
                is SampleDesc -> analyseSample(rec, policy, lastSentSampleTime, latestBulkTs)
                    .also {
                        // Samples and bulks both count as a sending event; the next record is
                        // compared with this record's recording time and sample time.
                        latestBulkTs = rec.ts
                        lastSentSampleTime = rec.sampleTs
                    }
                is BulkDesc -> analyseBulk(rec, lastSentSampleTime).also {
                    latestBulkTs = rec.ts
                    // A bulk advances the last sent sample time to its latest sample.
                    lastSentSampleTime = rec.timeRange.last
                }
                is StateDesc -> emptyList()
                else -> null
            }
            issuesFound?.let { issues.addAll(it) }
        }

        return issues
    }

    private fun analyseSample(
        sample: SampleDesc,
        policy: Policy?,
        lastSentSampleTs: Long,
        lastSendingTs: Long
    ): List<Issue> {
        val issues = LinkedList<Issue>()
        val sampleTs = sample.sampleTs
        val ts = sample.ts

        // With no earlier sample or bulk, lastSendingTs is 0, so this is the whole epoch time.
        val sinceLastCall = ts - lastSendingTs

        // retrospective sample
        if (sampleTs < lastSentSampleTs) {
            issues += Issue(
                sampleTs, 8,
                "Retrospective sample: ${date(sampleTs)} < ${date(lastSentSampleTs)}"
            )
        }

        // late location
        if (policy?.max?.let { sinceLastCall in it..364 * 86400 * 1000L } == true &&
            sinceLastCall > 9 * 60 * 1000
        ) {
            // Flagged when the gap is at least policy max, at most 364 days and over 9 minutes;
            // e.g. max=600000 and a 700000 ms gap qualifies, while the 364-day cap skips the first
            // gap measured from 0.
            issues += Issue(
                ts, 5,
                "Late location: ${date(lastSendingTs)}..${date(ts)}. " +
                        "Policy max is ${policy.max}"
            )
        }

        // too frequent calls
        if (policy?.min?.let { sinceLastCall < it } == true) {
            // Any gap shorter than policy min counts, e.g. 2000 ms since the last call with
            // min=5000.
            issues += Issue(
                ts, 1,
                "Jabber. ${sinceLastCall}ms Since last call. Policy min=${policy.min}"
            )
        }

        // no new sample within policy max
        if (policy?.max?.let { (sampleTs - lastSentSampleTs) in it..364 * 86400 * 1000L } == true) {
            // Sample times jumped by at least policy max (capped at 364 days), meaning no sample
            // was sent for that long.
            issues += Issue(
                ts, 3,
                "No new sample since ${date(lastSentSampleTs)} (${sampleTs - lastSentSampleTs}ms). " +
                        "Policy max=${policy.max}"
            )
        }

        return issues
    }

    private fun analyseBulk(bulk: BulkDesc, lastSentSampleTs: Long): List<Issue> {
        val list = LinkedList<Issue>()

        // An empty bulk takes precedence; otherwise the earliest sample must not predate the last
        // sent one, e.g. a bulk starting at 1000 after a sent sample at 1500 is retrospective.
        if (bulk.timeRange.isEmpty()) {
            list += Issue(bulk.ts, 1, "Empty bulk")
        } else if (lastSentSampleTs > bulk.timeRange.first) {
            list += Issue(
                bulk.ts, 8,
                "Retrospective bulk entry: ${date(bulk.timeRange.first)} < ${date(lastSentSampleTs)}"
            )
        }

        return list
    }
}
