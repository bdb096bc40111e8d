/*
 * Marker interface with no members that push payload classes implement to share one type.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

interface PNPayload
