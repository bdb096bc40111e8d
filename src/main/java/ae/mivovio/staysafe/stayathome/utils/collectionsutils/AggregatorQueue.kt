package ae.mivovio.staysafe.stayathome.utils.collectionsutils

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Keeps at most trimToSize of the newest items and hands out a batch once thresholdSec seconds
 * have passed since firstSampleOfBatch.
 */
class AggregatorQueue<T>(private val thresholdSec: Int, private val trimToSize: Int): ConcurrentLinkedQueue<T>() {
    var firstSampleOfBatch = -1L
    private val histogram = Histogram<T>()

    fun drain(): MutableList<T> {
        val list = mutableListOf<T>()
        var elem = poll()
        while (elem != null) {
            list.add(elem)
            elem = poll()
        }
        return list
    }

    fun add(element: T, onFull: (List<T>) -> Unit) {
        // This one-argument add is the queue's own. Trimming afterwards drops the oldest items.
        add(element)
        dropToSize(trimToSize)
        if  (TimeCalc.secSince(firstSampleOfBatch) >= thresholdSec) {
            onFull(drain())
            firstSampleOfBatch = TimeCalc.now
        }
    }

    fun histogram(element: T, onFull: (List<Pair<T,Int>>) -> Unit) = synchronized(histogram) {
        histogram.addToCount(element)
        if  (TimeCalc.secSince(firstSampleOfBatch) >= thresholdSec) {
            onFull(histogram.bins())
            histogram.reset()
            firstSampleOfBatch = TimeCalc.now
        }
    }
}
