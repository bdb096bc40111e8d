/*
 * Extension helpers that keep a receiver or swap in a fallback, run side effects on booleans, and
 * print maps or bundles as key -> value lines.
 */
@file:JvmName("TypeExtensionsKt")

package ae.mivovio.staysafe.stayathome.utils.typeutils

import android.os.Bundle

/**
 * It's shorter than having / writing [contains] everywhere.
 */
fun <T> T.isOneOf(vararg items : T) = items.contains(this)

/**
 * "Replaces" evaluated object with another if the predicate is false
 */
inline fun <T> T.orIfNot(predicate: (T) -> Boolean, crossinline doWhat : (T) -> T): T {
    return if(!predicate(this)) {
        doWhat(this)
    } else this
}

/**
 * Returns the receiver unchanged, so calls chain: ok orElse { a() } inWhichCase { b() } runs
 * exactly one block.
 */
infix inline fun Boolean.orElse(f : () -> Unit) : Boolean {
    if (!this) f()
    return this
}

infix inline fun Boolean.inWhichCase(f : () -> Unit) : Boolean {
    if (this) f()
    return this
}

/**
 * Zero counts as missing too, so 0L orIfNegativeOrZero { 5L } gives 5.
 */
infix inline fun Long.orIfNegativeOrZero(f: () -> Long): Long = if (this <= 0) f() else this

infix inline fun Int.orIfNegativeOrZero(f: () -> Int): Int = if (this <= 0) f() else this

/**
 * Each key is looked up again, so a key mapped to null prints as "k -> null".
 */
fun <K,V> Map<K, V>.keysAndValues(separator : String = "\n") : String {
    return keys.joinToString(separator = separator) { "$it -> ${this.get(it)}" }
}

fun Bundle.keysAndValues(separator : String = "\n") : String {
    return keySet().joinToString(separator = separator) { "$it -> ${this.get(it)}" }
}


fun String.orIfEmpty(lazy : () -> String) : String {
    return if(this.isEmpty()) lazy() else this
}
