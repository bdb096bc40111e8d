/*
 * Fans a push payload out to every callback registered under the one generic message type, and
 * registration and removal go through the inherited register under that same key.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister

import android.content.Context

/**
 * Provides a place for pushNotifications
 */
class PushNotificationsRegistrar : WeakRegister<PushNotificationCallback>() {

    fun call(context: Context, pnPayload: PNPayload) {
        // The PNData check comes first, so a payload of both kinds gets the overload that also
        // takes its tag number; any other payload reaches no callback.
        if (pnPayload is PNData) {
            getCallees(MESSAGE_TYPE).forEach { it.onPush(context, pnPayload.tagNumber, pnPayload) }
        } else if (pnPayload is PNGenPayload) {
            getCallees(MESSAGE_TYPE).forEach { it.onPush(context, pnPayload) }
        }
    }

    /**
     * Register for PNs
     */
    fun registerPN(callback: PushNotificationCallback): PushNotificationCallback {
        register(MESSAGE_TYPE, callback)
        return callback
    }

    /**
     * Unregister for PNs
     */
    fun unregisterPN(callback: PushNotificationCallback) {
        unregister(MESSAGE_TYPE, callback)
    }

    companion object {
        const val VL_MESSAGE_TYPE = "VL Message"
        const val MESSAGE_TYPE = "GenericPn"
    }
}
