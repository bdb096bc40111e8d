/*
 * Registers this device's Firebase Cloud Messaging token with the app's server, and removes the
 * registration when the app may not communicate. suspendedSend gets the token from
 * FirebaseInstanceId, or from a caller-supplied saved token, and builds an upsert payload. It
 * first tries to join a pending UpsertAggregator transaction, then falls back to direct HTTP posts
 * and finally a scheduled Firebase job. After a successful upsert it asks the server for a test
 * push. All coroutine work shares one single-thread Cor in the companion, which shutdown cancels
 * before deleting the token and instance id.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.UpsertAggregator
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsHelper
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.safeResume
import ae.mivovio.staysafe.stayathome.utils.jobschedwrapper.FirebaseJobWrapper
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.sequencers.Sequencer

import android.content.Context
import android.net.Uri

import com.google.firebase.iid.FirebaseInstanceId

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay

import org.json.JSONObject

class FirebaseManager(val context: Context){
    /**
     * Read once at construction, so an instance keeps this answer even if the communication state
     * changes later.
     */
    private val canCommunicate = IncommunicadoManager.canCommunicateOnRoutine(context)

    /**
     * Fire-and-forget: the Boolean result of suspendedSend is discarded.
     */
    fun send(transaction: UpsertAggregator.JobHandle? = null, savedToken: String? = null) {
        cor.launch { suspendedSend(transaction, savedToken) }
    }

    suspend fun suspendedSend(transaction: UpsertAggregator.JobHandle? = null, savedToken: String? = null) : Boolean{
        if(LifeCycleShell.isShuttingDown()) return false

        if(!canCommunicate){
            Log.d(LOG_TAG, "Not requesting a token")
            // shutdown cancels the shared cor, which is the same scope send launches this
            // coroutine on.
            shutdown(context)
            return false
        }

        // When the Firebase lookup yields null (failure, or no token), savedToken is used instead.
        val token = suspendCoroutine<String?> { continuation ->
            var nullable: Continuation<String?>? = continuation

            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener {
                    nullable?.apply { safeResume(this, it.token) }
                    nullable = null
                }
                .addOnFailureListener {
                    nullable?.apply { safeResume(this, null) }
                    nullable = null
                }
                .run {
                    if((isCanceled || isComplete) && (nullable != null)){
                        safeResume(nullable!!, if (isSuccessful) result?.token else null)
                    }
                }
        } ?: savedToken

        // A null or blank token ends the send with false and nothing is stored or posted.
        if (token.isNullOrBlank()) {
            return false
        }
        if (BuildDetails.isDebugVersion()) {
            Log.v(LOG_TAG, "The FCM token is \n" + token + "\n")
        }

        val upsertUri = UriComposer().composeUpsertUrlBuilder().build()
        // PushPolicy values are 1 and 2, so MSGS + INCS = 3, which equals their bitwise
        // combination.
        val upsertJson = JsonBuilder()
            .add("UpdatePolicy", 1)
            .add("User", JsonBuilder()
                .add("UserId", ConfigurationStore.getInstance().userId)
                .add("MethodId", 8)
                .add("FcmToken", token)
                .add("PushPolicy", PushPolicy.MSGS + PushPolicy.INCS)
            ).get()

        if (BuildDetails.isDebugVersion()) {
            Log.d(LOG_TAG, "About to send or add uri = $upsertUri; payload = $upsertJson")
        }
        // With a transaction, the token is saved before the payload joins it. The first callback
        // resumes with true on success, the second with false on final failure, and the third
        // returns false on each single failure.
        var success : Boolean = if(transaction == null) false else suspendCoroutine { continuation ->
            saveToken(token)
            transaction.addJson(upsertJson)
                .addOnUpsertCallback({
                    Log.d(LOG_TAG, "Transaction - Success")
                    continuation.resume(true)
                }, {
                    Log.w(LOG_TAG, "Transaction - final failure")
                    continuation.resume(false)
                }, {
                    Log.v(LOG_TAG, "Single transaction failure")
                    false
                }).commit(LOG_TAG)
        }
        // Short-circuit: the direct upsert loop runs only when there was no transaction or it
        // failed. upsertToken returns null after handing off to a job, so that case counts as not
        // successful here.
        success = success || Retry.untilSuccess{ upsertToken(token, upsertUri, upsertJson)?.isSuccess == true }

        if(!success) {
            Log.w(LOG_TAG, "No push reported")
            return success
        }

        // Runs only after a successful upsert; the test push outcome is logged but never changes
        // the returned value.
        delay(1000)
        val requestSuccess = requestTestPush(context)
        Log.v(LOG_TAG, "Test push requested " + if (requestSuccess) "successfully" else "WITH ERROR")
        return success
    }

    /**
     * Returns a failure retcode when communication is barred, the successful result of an
     * immediate post, or null once the post has been handed to a scheduled job.
     */
    private suspend fun upsertToken(token: String, upsertUri: Uri, upsertJson: JSONObject): HttpRetcode?{
        if(!canCommunicate){
            Log.d(LOG_TAG, "Not upsert-ing the token")
            return HttpRetcode(RuntimeException("CanNotCommunicate"))
        }
        Log.v(LOG_TAG, "upsert-ing token")

        // The post runs on the shared single-thread cor context.
        val result = cor.withContext {
            HttpTransceiver().post(upsertUri.toString(), upsertJson.toString())
        }

        if (result.isSuccess) {
            Log.v(LOG_TAG, "upsert-ed token")
            return result
        }

        Log.v(LOG_TAG, "immediate trial to upsert failed, trying to use an FB Job")
        val wrapper = FirebaseJobWrapper(context)

        // The callback returns true to have the job retried
        wrapper.schedulePost(upsertUri.toString(),  upsertJson.toString(),
            JOB_TAG, { reported, timeSinceStart ->
                if (reported.isSuccess) {
                    Log.v(LOG_TAG, "Token sent.")
                    // On the job path, the token is saved only after the server accepted it.
                    saveToken(token)
                    return@schedulePost false
                } else {
                    // 2 * 60 * 1000 = 120000 ms, so a job that is still failing two minutes after
                    // launch stops retrying. Earlier failures return true to be retried.
                    if (timeSinceStart > 2 * 60 * 1000) {
                        Log.w(LOG_TAG, "Final error sending PN token to the server")
                        return@schedulePost false
                    }
                    Log.w(
                        LOG_TAG,
                        "Single error on sending PN token to the server, "
                                + timeSinceStart / 1000
                                + " sec after launch"
                    )
                    return@schedulePost true
                }
            })
        return null
    }

    /**
     * Writes the token together with the current time in millis. When communication is barred,
     * both keys are cleared instead. shutdown reads FCM_TOKEN_KEY back.
     */
    private fun saveToken(token: String) {
        if (canCommunicate) {
            Prefs.write(context, "FCM_TOKEN_KEY", token)
            Prefs.write(context, "FCM_TIMESTAMP_KEY", System.currentTimeMillis())
            Log.i(LOG_TAG, "PN Successfully registered - joining pending transaction")
        } else {
            Prefs.clean(context, "FCM_TOKEN_KEY")
            Prefs.clean(context, "FCM_TIMESTAMP_KEY")
        }
    }

    private suspend fun requestTestPush(context: Context): Boolean{
        // Any exception from the wake-up request is turned into false.
        return try {
            cor.withContext {
                val result = PushNotificationsHelper.requestWakeupCall(context.applicationContext,
                    null, PushNotificationsHelper.buildMessage(PUSH_WORKS_TEXT), PUSH_TEST_REQUEST_ID
                )
                result.isSuccess
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG, "FCM: Failed to get request a wake up call $e")
            false
        }
    }

    companion object {
        private const val LOG_TAG = "FCMManager"
        private const val JOB_TAG = "FB Manager"
        private const val PUSH_TEST_REQUEST_ID = "TestPush"
        private const val PUSH_WORKS_TEXT = "PushWorks"
        /**
         * Created lazily once per process and shared by every FirebaseManager, so shutdown's
         * cancel affects all pending sends.
         */
        private val cor: Cor by lazy { Cor(Cor.singleThreadContext(LOG_TAG)) }

        /**
         * Uses canCommunicateNow rather than the routine check. A null token with communication
         * allowed does nothing. When communication is not allowed, the instance id is deleted and
         * any exception is swallowed.
         */
        fun updateNewTokenToServer(context: Context, token: String?) {
            when(IncommunicadoManager.canCommunicateNow(context)){
                true -> token?.apply { FirebaseManager(context).send(savedToken = token) }
                false -> {
                    Log.d(LOG_TAG, "Removing the token")
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId()
                    } catch (e: Exception) {
                    }
                }
            }
        }

        fun shutdown(context: Context) {
            cor.cancel()
            Log.d(LOG_TAG, "Shutting down the token")

            // Steps are added in this order: delete the saved token for the "FCM" scope (skipped
            // if none is stored), then delete the whole instance id.
            Sequencer("Shutdown", LOG_TAG).apply {
                addStep("Unregistering") {
                    val token = Prefs.read(context, "FCM_TOKEN_KEY", "")
                    if (!token.isBlank()) {
                        FirebaseInstanceId.getInstance().deleteToken(token, "FCM")
                    }
                }
                addStep("Deleting") {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                }
                executeAll()
            }
        }

        /**
         * Flag values summed into the PushPolicy field of the upsert payload.
         */
        private object PushPolicy {
            const val MSGS = 1
            const val INCS = 2
        }
    }
}
