/*
 * Converts an HTTP return code into a Retry TrialResult from its verdict and JSON data.
 */
@file:JvmName("RetryKt")

package ae.mivovio.staysafe.stayathome.utils.controlflow

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import org.json.JSONObject

fun HttpRetcode.toTrialResult() : Retry.TrialResult<JSONObject> {
    return Retry.TrialResult(this.trichotomyVerdict, this.dataAsJson)
}
