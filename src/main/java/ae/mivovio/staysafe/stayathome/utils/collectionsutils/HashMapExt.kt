package ae.mivovio.staysafe.stayathome.utils.collectionsutils

import java.util.concurrent.ConcurrentHashMap

// Creates the value only when the key is missing; if another thread won the race, its value is returned
fun <K, V: Any> ConcurrentHashMap<K, V>.putIfAbsentLazy(k: K, create: () -> V): V =
    get(k) ?: create().let { created -> putIfAbsent(k, created) ?: created }
