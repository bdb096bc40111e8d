/*
 * Picks a handler for a generic push payload by its concrete type and passes the payload to it.
 * Removed-from-unit and assigned-to-unit payloads both get a new UnitPushHandlers built on the
 * given context. Any other payload is logged at verbose level and dropped: the factory returns
 * null and the safe call then skips handling.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.model.pushnotifications.pushhandlers.SpecificPushHandler
import ae.mivovio.staysafe.stayathome.model.pushnotifications.pushhandlers.UnitPushHandlers
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

/**
 * Version 2 push notification processor
 */
object PushNotificationsV2Processor {

    private const val LOG_TAG = "PushNotificationsV2Processor"

    /**
     * Finds the corresponding push handler according to handlerFactory and lets it handle push.
     */
    fun process(context: Context, data: PNGenPayload) {
        handlerFactory(context, data)?.handlePush(data)
    }

    @Suppress("MoveVariableDeclarationIntoWhen")
    private fun handlerFactory(context: Context, data: PNGenPayload): SpecificPushHandler? {
        return when (data) {
            is PNGenericRemovedFromUnit -> UnitPushHandlers(context)
            is PNGenericAssignedToUnit -> UnitPushHandlers(context)
            else -> {
                Log.v(LOG_TAG, "Unknown payload $data")
                null
            }
        }
    }
}
