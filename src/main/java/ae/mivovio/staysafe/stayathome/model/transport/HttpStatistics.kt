package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * This singleton captures per-URL statistics regarding every external call made.
 */
class HttpStatistics {
    /**
     * Keyed by URL. Nothing is ever removed, so each queue holds every call tracked for that URL.
     */
    private val data = ConcurrentHashMap<String, ConcurrentLinkedQueue<CallDescriptor>>()

    companion object {
        val instance = HttpStatistics()

        /**
         * Invoke prior to http call.
         * @param url
         * @param payloadLength Length of request payload or zero for GET.
         */
        fun trackHttpCall(url: String, payloadLength: Int) : CallDescriptor {
            val descriptor = CallDescriptor(url, payloadLength)
            // putIfAbsent, then a lookup, so first calls to the same URL running at once share one
            // queue and no descriptor is lost.
            instance.data.putIfAbsent(url, ConcurrentLinkedQueue())
            instance.data[url]?.add(descriptor)
            return descriptor
        }

        /** Invoked after successful response */
        fun done(descriptor: CallDescriptor) {
            descriptor.doneCall()
        }

        /** Invoked after http failure. */
        fun failed(descriptor: CallDescriptor, reason: String) {
            descriptor.failed(reason)
        }

    }

    fun summary(): String {
        // Copies a snapshot of all queues. Calls still in progress, and failed ones, have duration
        // 0 and sort last.
        val allCalls = mutableListOf<CallDescriptor>()
        // Copy calls from ALL queues
        data.values.forEach { allCalls.addAll(it) }
        // Sort and transform in to string.
        val longestFirst: List<CallDescriptor> = allCalls.sortedByDescending { it.duration }
        val rows:String = longestFirst.joinToString("\n")
        return "HttpStatistics:\n${CallDescriptor.header()}\n${rows}\n---END---"
    }


    class CallDescriptor(private val url: String, private val payloadLength: Int) {
        // when the call was made in ms
        val timeStamp = TimeCalc.currMs()
        // Call duration in ms, zero while in progress.  Assume no long calls.
        var duration:Int = 0
        /**
         * Stays "success" while a call is pending. Only failed() changes it.
         */
        var outcome:String = "success"

        /** Called by service after successful response */
        fun doneCall() : CallDescriptor {
            // Truncated to Int. That covers about 24.8 days of milliseconds.
            this.duration = TimeCalc.msSince(this.timeStamp).toInt()
            return this
        }

        override fun toString(): String {
            return  "${this.url}\t ${formatter.format(Date(this.timeStamp))}\t ${this.duration}" +
                    "\t ${this.payloadLength} ==> ${this.outcome}"
        }

        /** Called by service after http problem */
        fun failed(reason: String) {
            // Duration is not set here, so a failed call reports dt 0.
            this.outcome = reason
        }

        companion object {
            fun header() : String { return "URL, TIME, dt, Len, Result"}
            /**
             * Gives day of month and time, for example "07 14:03:09.125".
             */
            val formatter = SimpleDateFormat("dd HH:mm:ss.SSS", Locale.getDefault())
        }

    }

}
