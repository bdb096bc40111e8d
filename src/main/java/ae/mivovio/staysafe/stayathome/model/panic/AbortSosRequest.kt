/*
 * Sends the SOS cancel request with the user's credentials and the abort password, retrying with
 * exponential back-off, then applies the outcome to the panic model. Each trial posts the JSON
 * body on the model's coroutine context. A success ends the retries, and a 400 carrying an
 * ExceptionMessage ends them as a final failure. Anything else raises a temporary-failure event
 * and tries again. On final success the stored user leaves SOS, the system panic flag is cleared
 * and the model goes to ROUTINE. On final failure the panic flag stays set and the state follows
 * the stored SOS flag.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.content.Context
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.util.Locale

@Suppress("SpellCheckingInspection")
internal suspend fun abortSosRequest(model: PanicModel, abortPassword: String, abortSosListener: PanicModel.AbortSosListener?, context: Context) {
    with(ConfigurationStore.instance) store@{
        with(userDetails) {
            val orgId = orgId.toString()
            // The org id fills two path segments in a row, and ShowAssets=true is added as a query
            // parameter.
            val url = UriComposer().builderWithSegments("Incident", "CancelSOS", "json", orgId, orgId)
                    .appendQueryParameter("ShowAssets", "true")
                    .toString()
            val jsonObject = JsonBuilder("UserId" to userId,
                    "UserName" to userName,
                    "Password" to abortPassword)
            val requestCoroutine = Retry(model.coroutine)
            requestCoroutine.exponentialBackOffAsync(1000, 1, 300) {
                // Every abort job has been cancelled: stop without sending a request
                if (model.abortJobs.all { it.isCancelled })
                    // This counts as a final failure with no message, so the failure branch below
                    // reports an empty reason.
                    return@exponentialBackOffAsync Retry.TrialResult(false)
                val retcode = model.coroutine.withContext {
                    HttpTransceiver().legitimiseErrors(HttpURLConnection.HTTP_BAD_REQUEST)
                            .post(url, jsonObject.toString())
                }
                if (retcode.isSuccess) {
                    Retry.TrialResult(true)
                } else {
                    Log.v("PanicModel", "Panic cancel: a trial failed")
                    // A non-empty ExceptionMessage in the error body ends the retries with that
                    // message as the result. An empty one is treated as temporary. Android's
                    // connection throws FileNotFoundException for the 400; the JVM's throws a
                    // plain IOException, so the status is checked as well.
                    if (retcode.exception is FileNotFoundException || retcode.httpStatus == HttpURLConnection.HTTP_BAD_REQUEST) {
                        val errorMessage = JsonParser(retcode.errorDescription).safeStr("ExceptionMessage")
                        val trueFailure = errorMessage.isNotEmpty()
                        // The listener hears about every failed 400 trial, with true only when
                        // that trial ends the retries.
                        abortSosListener?.onSingleFailure(trueFailure)
                        if (trueFailure)
                            return@exponentialBackOffAsync Retry.TrialResult(false, errorMessage)
                    }
                    model.onCommunicationEvent.call("TempFailure")
                    // A null trial result lets the back-off schedule another attempt.
                    Retry.TrialResult(null)
                }
            }.await().apply {
                if (isFinalSuccess()) {
                    Log.v("PanicModel", "Panic cancel: successfully cancelled")
                    UserDetailsFetcher().deferredRefreshUserDetails(context)
                    // The SOS flag is cleared in the locally stored user details here, in addition
                    // to the refresh started on the line above.
                    this@store.setUserDetails(context, this@store.userDetails.setUserInSos(false), true)

                    SystemState.instance.setPanic(false, false)
                    model.state = PanicState.ROUTINE

                    model.onAbortSucceeds(abortSosListener)
                    model.onCommunicationEvent.call("CommunicationSuccess")
                    model.inSosAbortingProcess = false
                    model.lastAbortedSosAt = TimeCalc.currMs()
                } else {
                    Log.w("PanicModel", "Panic cancel: Final error")
                    SystemState.instance.setPanic(true, false)   // a failed abort operation keeps the panic active
                    // A null or empty result becomes an empty reason; any other result is
                    // lowercased with the default locale.
                    model.onAbortFails(abortSosListener, result?.lowercase(Locale.getDefault()).orIfNullOrEmpty(""))
                    model.onCommunicationEvent.call("FinalFailure")
                    model.inSosAbortingProcess = false
                    // If the stored user is still in SOS the model returns to PANIC, otherwise to
                    // ROUTINE.
                    model.state = if (isUserInSos()) PanicState.PANIC else PanicState.ROUTINE
                }
            }
        }
    }
}
