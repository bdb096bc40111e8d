package ae.mivovio.staysafe.stayathome.utils.collectionsutils

fun <T> List<T>.dropSafe(n: Int):List<T> {
    // drop throws on a negative count, so n is checked first.
    if (n > 0) return drop(n)
    return this
}

fun <T> List<T>.dropLastSafe(n: Int):List<T> {
    if (n > 0) return dropLast(n)
    return this
}
