/*
 * Base payload that tags each generic push with its GenericPushType.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

open class PNGenPayload(val type: GenericPushType) : PNPayload
