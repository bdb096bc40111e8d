/*
 * Formats a Date for escort JSON by handing it to LocationTs.format.
 */
@file:JvmName("EscortStatusDescriptorsKt")

package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.utils.location.LocationTs

import java.util.Date

fun Date.toIso(): String = LocationTs.format(this)
