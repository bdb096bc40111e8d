@file:JvmName("HistogramKt")

package ae.mivovio.staysafe.stayathome.utils.collectionsutils

/**
 * Counts equal elements, in no set order. For example, [a, b, a] gives (a,2) and (b,1).
 */
fun <T> Collection<T>.histogram(): List<Pair<T,Int>> {
    return Histogram(this).bins()
}
