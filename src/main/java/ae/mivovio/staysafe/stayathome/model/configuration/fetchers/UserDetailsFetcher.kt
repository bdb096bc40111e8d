/*
 * Refreshes the current user's details by POSTing the user id to a query endpoint, then parsing
 * the first element of the returned JSON array into ConfigurationStore. refreshUserDetails works
 * on the calling thread. deferredRefreshUserDetails runs it on a coroutine after a random delay. A
 * flag shared by all instances allows only one deferred refresh to wait at a time. Optional
 * TransactionCallbacks, set beforehand through the chaining setter, get the result whenever
 * communication is allowed. A response that cannot be parsed is given an error code instead of
 * raising an exception.
 */
package ae.mivovio.staysafe.stayathome.model.configuration.fetchers

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.TransactionCallbacks
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.arithmetics.Dice
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

class UserDetailsFetcher {

    companion object {
        private const val LOG_TAG = "UserDetailsFetcher"
        /**
         * The flag lives in the companion object, so every instance in the process shares it.
         */
        private val userDetailsFetchAlreadyPending = AtomicBoolean(false)
    }

    private fun fetchUserDetails(): HttpRetcode {

        // Checked before any network use. The shutdown is wrapped in a returned HttpRetcode
        // instead of thrown, so refreshUserDetails still handles it through its isSuccess check.
        if (LifeCycleShell.isShuttingDown()) {
            return HttpRetcode(RuntimeException("ShuttingDown"))
        }

        Log.v(LOG_TAG, "Fetching userDetails")

        // The request body is a JSON object holding the single UserId field, taken from the store.
        val params = JsonBuilder(
                "UserId" to ConfigurationStore.getInstance().userId
        )

        return HttpTransceiver()
                .post(
                        UriComposer()
                                .appendPath("/user/QueryUsers/json/#org/#org")
                                .toString(),
                        params.toString()
                )
    }

    /**
     * This is null unless setTransactionCallbacks is called, and then results are only returned,
     * never reported.
     */
    private var transactionCallbacks: TransactionCallbacks? = null

    fun setTransactionCallbacks(transactionCallbacks: TransactionCallbacks): UserDetailsFetcher {
        this.transactionCallbacks = transactionCallbacks
        return this
    }

    fun deferredRefreshUserDetails(context: Context) {
        // The application context is captured so that the coroutine, which outlives this call,
        // does not hold the Context that was passed in.
        val ctx = context.applicationContext
        // compareAndSet succeeds only for a caller that finds the flag false. Every other caller
        // is turned away until the flag is cleared.
        if (userDetailsFetchAlreadyPending.compareAndSet(false, true)) {
            GlobalScope.launch {
                // The tossed value is scaled to milliseconds and truncated. For example, 1.2345
                // becomes 1234 ms.
                val delayMs: Long = (Dice().toss(0.7, 2.0) * 1000.0).toLong()
                Log.v(LOG_TAG, "Requesting user details in $delayMs")
                delay(delayMs)
                // The flag is cleared before the refresh runs, so a new deferred request can be
                // queued while this one's network call is still in progress.
                userDetailsFetchAlreadyPending.set(false)
                Log.v(LOG_TAG, "Requested user details")
                refreshUserDetails(ctx)
            }
        } else {
            Log.v(LOG_TAG, "Deferred user details request was denied because another is pending")
        }
    }

    fun refreshUserDetails(context: Context): Boolean {
        // If communication is not allowed, && short-circuits: no request is made, no callback
        // fires, and the function returns false.
        return IncommunicadoManager.canCommunicateOnRoutine(context).let {
            it && fetchUserDetails().let { hr -> parseAndUpdateToConfig(context, hr) }
                    .let { hr ->
                                if (hr.isSuccess) {
                                    transactionCallbacks?.onSuccess(hr)
                                } else {
                                    transactionCallbacks?.onFinalError(hr)
                                }
                                hr.isSuccess
                            }
            }
    }

    /**
     * The same HttpRetcode object is returned. It is changed only when the JSON cannot be parsed.
     */
    private fun parseAndUpdateToConfig(context: Context, httpRetcode: HttpRetcode): HttpRetcode {

        if (httpRetcode.isSuccess) {
            try {
                // Only element 0 is used. Data that is not a JSON array, or an empty array, throws
                // JSONException and goes to the catch.
                ConfigurationStore.getInstance().setUserDetails(
                        context,
                        UserDetails().fromJson(JSONArray(httpRetcode.data).getJSONObject(0)),
                        true
                )

            } catch (e: JSONException) {
                Log.w(LOG_TAG, "User data JSON from the server is corrupt")
                // 0xDEAD marks corrupt response data
                httpRetcode.errorCode = 57005
            }
        }
        return httpRetcode
    }
}
