/*
 * A PNPayload that keeps the received Bundle unparsed.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import android.os.Bundle

open class PNDataRawBundle(val bundle: Bundle): PNPayload
