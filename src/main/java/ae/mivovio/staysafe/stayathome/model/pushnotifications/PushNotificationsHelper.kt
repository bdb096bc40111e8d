/*
 * Schedules and cancels server-side wakeup pushes for the current user. requestWakeupCall posts
 * the user id, a delay in seconds and the serialized WakeupCallMessage, and blocks until the
 * answer comes back. cancelWakeupCall posts on a JobManager job and reports through a callback.
 * Both read ids from ConfigurationStore.instance and can send one external id to tie a cancel to
 * its request; shutdown cancels without one.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context

import java.util.Date

/**
 * The private constructor leaves the companion functions as the only way in.
 */
class PushNotificationsHelper private constructor() {

    companion object {

        private const val LOG_TAG = "PN_HELPER"

        /**
         * Returns at once. onFinish runs on the job's thread, with true only when the post reports
         * success.
         */
        fun cancelWakeupCall(requestId: String?, onFinish: (Boolean) -> Unit = {}) {
            Log.v(LOG_TAG, "Requesting to cancel a push with delay")

            val configurationStore = ConfigurationStore.instance

            val builder = JsonBuilder()
                    .add("MobileUserId", configurationStore.userId)

            if (requestId?.isNotEmpty() == true) {
                builder.add("MobileUsersPushRequestExternalId", requestId)
            }

            // The org id fills both of the last two path parts, the same shape as "#org/#org" in
            // requestWakeupCall.
            val orgId = configurationStore.orgId.toString()
            val uri = UriComposer().composeUrl(
                    "MobileApp",
                    "DeleteWakeupCall",
                    "json",
                    orgId,
                    orgId
            )

            JobManager.submit(Runnable {
                if (HttpTransceiver().post(uri, builder.toString(), null, null).isSuccess) {
                    Log.d(LOG_TAG, "Successfully cancelled")
                    onFinish(true)
                }
                else onFinish(false)
            })
        }

        /** requestWakeupCall
         *  @param toWhen at what time we fire push notification
         *  @param data payload of push notification
         *  @param pushHandle reference to the request, sent only when not empty
         */
        fun requestWakeupCall(
                context: Context?,
                toWhen: Date?,
                data: WakeupCallMessage,
                pushHandle: String): HttpRetcode {

            if (context == null) {
                return HttpRetcode(RuntimeException("Context is null"))
            }

            // A null date passes 0 to secTo, and any negative result is raised to 0, so the delay
            // sent is never negative.
            val delaySeconds = TimeCalc.secTo(toWhen?.time ?: 0).coerceAtLeast(0)
            Log.v(LOG_TAG, "Requesting test push with delay $delaySeconds")

            val userIdAndOrgId = ConfigurationStore.instance.userIdAndOrgId()

            val builder = JsonBuilder()
                    .add("MobileUserId", userIdAndOrgId.userId)
                    .add("DelayInSeconds", delaySeconds)
                    .add("WakeupText", data.toJsonBuilder().toString())

            if (pushHandle.isNotEmpty()) {
                builder.add("MobileUsersPushRequestExternalId", pushHandle)
            }

            val uri = UriComposer().appendPath("MobileApp/UpsertWakeupCall/json/#org/#org").toString()
            // Unlike cancelWakeupCall, this post runs on the caller's thread.
            return HttpTransceiver().post(uri, builder.toString(), null, null)
        }

        fun buildMessage(message: String): WakeupCallMessage = WakeupCallMessage().setMsg(message)

        // region shutdown procedure

        fun shutdown() {
            try {
                Log.d(LOG_TAG, "Shutting down PN")

                // Only submits the cancel job, so the "complete" log means it was queued, not that
                // the server answered; exceptions from the submit are swallowed.
                cancelWakeupCall(null)
            } catch (ignore: Exception) {
            } finally {
                Log.d(LOG_TAG, "Shutting down PN - complete")
            }
        }

        // endregion

    }
}
