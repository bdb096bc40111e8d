/*
 * Puts an entry into an LruCache only when both the key and the value are non-null, and otherwise
 * does nothing.
 */
package ae.mivovio.staysafe.stayathome.utils.mapscaches

import android.util.LruCache

fun <K, V> LruCache<K, V>.safePut(k: K?, v: V?) {
    if (k != null && v != null) {
        put(k, v!!)
    }
}
