/*
 * Base for push handlers: each instance looks up the shared push registrar once, when it is built,
 * so that subclasses can forward a payload to its callbacks.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications.pushhandlers

import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar

import android.content.Context

abstract class SpecificPushHandler(val context: Context) {
    /**
     * The cast throws if the lookup yields null or another type.
     */
    private val pushNotificationsRegistrar: PushNotificationsRegistrar = GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar", PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar

    protected fun callPushRegistrar(data: PNGenPayload) {
        pushNotificationsRegistrar.call(context, data)
    }

    abstract fun handlePush(data: PNGenPayload)
}
