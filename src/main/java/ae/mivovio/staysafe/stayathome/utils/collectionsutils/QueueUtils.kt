package ae.mivovio.staysafe.stayathome.utils.collectionsutils

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Stops only when a poll finds the queue empty, so items added meanwhile are handled too.
 */
inline fun <T : Any> ConcurrentLinkedQueue<T>.processAll(handler: (T) -> Unit) {
    var elem = poll()
    while (elem != null) {
        handler(elem)
        elem = poll()
    }
}

fun <T> ConcurrentLinkedQueue<T>.dropToSize(toSize: Int) {
    while (size > toSize) {
        poll()
    }
}
