/*
 * Pairs an incident id with an optional exception that defaults to null.
 */
package ae.mivovio.staysafe.stayathome.model.panic

data class SendResult(val incidentId: Long, val exception: Exception? = null)
