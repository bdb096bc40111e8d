/*
 * Lets Kotlin callers write text.iso2msec() instead of calling DateHelpers.iso2msec.
 */
@file:JvmName("DateHelpersKt")

package ae.mivovio.staysafe.stayathome.utils.date

fun String.iso2msec() = DateHelpers.iso2msec(this)
