/*
 * Keeps running counters and timestamps for location and beacon transmissions, fed by the mark*
 * calls and read mostly through toString for logging. Beacon and GPS sends share one
 * success/failure count and last-send time. Only markGpsSent also records the last sent location
 * and the gap between successful GPS sends. markLocationSubmittedForSending tracks gaps between
 * submissions, and markPolicyChange clears both gap trackers so their min/max cover only the
 * current policy.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.location.describeForLog
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Location

import kotlin.properties.Delegates

/**
 * Gathering statistics about location and beacon updates
 */
class LocationStatistics {
    companion object {
        private const val LOG_TAG = "GpsStatistics"
    }

    data class LocationSendTime(val sampleTime: Long, val sendTime: Long) {
        constructor(location: Location) : this(location.time, TimeCalc.currMs())
    }

    /**
     * Tracks the shortest and longest interval between consecutive report() calls; the first
     * report after creation or reset only stores a timestamp, so reports at 1000 and 4000 ms give
     * min=max=3000.
     */
    class TimeGaps {
        private var lastSampleTime: Long = -1
        var max: Long = -1
            private set
        var min: Long = Long.MAX_VALUE
            private set

        fun reset() {
            max = -1
            min = Long.MAX_VALUE
            lastSampleTime = -1
        }

        fun report() {
            val now = TimeCalc.currMs()
            if (lastSampleTime >= 0) {
                val n = now - lastSampleTime
                min = min.coerceAtMost(n)
                max = max.coerceAtLeast(n)
            }

            lastSampleTime = now
        }

        override fun toString(): String {
            // Prints seconds; before two reports, min shows Long.MAX_VALUE/1000 and max shows
            // -0.001.
            fun s(l: Long) = l / 1000f
            return "(min=${s(min)}, max=${s(max)})"
        }
    }

    var lastSuccessfulSendTime: Long = -1
    private var lastFailedSendTime: Long = -1
        get() {
            Log.d(LOG_TAG, "Last failed location was at ${DateHelpers.formatIso(field)}")
            return field
        }

    var lastLocationSubmittedForSendingAt: Long = 0
        private set
    private var lastSuccessfulSentLocation: Location? = null


    private var failureCount = 0
    private var successCount = 0
    private val submissionGaps = TimeGaps()
    private val transmitterGaps = TimeGaps()

    /**
     * Logs a warning whenever a newly sent location's sample time is earlier than the previous
     * one's, e.g. 5000 arriving after 7000.
     */
    private var latestLocationSentTime: LocationSendTime by Delegates.observable(LocationSendTime(0, 0)) { _, oldValue, newValue ->
        if (oldValue.sampleTime > newValue.sampleTime) {
            Log.w(LOG_TAG, "Retrospective location")
        }
    }

    fun markPolicyChange() {
        Log.v(LOG_TAG, "Policy change. $this")
        submissionGaps.reset()
        transmitterGaps.reset()
    }

    fun markLocationSubmittedForSending() {
        lastLocationSubmittedForSendingAt = TimeCalc.currMs()
        submissionGaps.report()
    }

    /**
     * Beacon sends update the shared counters and lastSuccessfulSendTime but touch neither gap
     * tracker nor the last sent location.
     */
    fun markBeaconsSent(success: Boolean) {
        val nowMs = TimeCalc.currMs()
        if (success) {
            lastSuccessfulSendTime = nowMs
            successCount++
        } else {
            lastFailedSendTime = nowMs
            failureCount++
        }
    }

    fun markGpsSent(success: Boolean, location: Location) {
        // Set before the success check, so the retrospective warning also fires for failed sends.
        latestLocationSentTime = LocationSendTime(location)

        val nowMs = TimeCalc.currMs()
        if (success) {
            // Only successful sends feed transmitterGaps, so a measured gap spans any failed
            // attempts in between.
            transmitterGaps.report()
            lastSuccessfulSendTime = nowMs
            lastSuccessfulSentLocation = location
            successCount++
        } else {
            lastFailedSendTime = nowMs
            failureCount++
        }

        Log.d(LOG_TAG, "Marking GPS ${lastSuccessfulSendTime.let { DateHelpers.formatIso(it) }}")
    }

    override fun toString() = "LocationStatistics:\n" +
            "lastSuccessfulSendTime=${DateHelpers.formatIso(lastSuccessfulSendTime)}\n" +
            "lastLocationSubmittedForSendingAt=${DateHelpers.formatIso(lastLocationSubmittedForSendingAt)}\n" +
            "lastSuccessfulSentLocation=${lastSuccessfulSentLocation?.describeForLog()}\n" +
            "success:failure count $successCount:$failureCount\n" +
            "Gaps: Submission=$submissionGaps, Transmitting=$transmitterGaps\n"

}
