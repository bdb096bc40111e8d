/*
 * Base class for bridge action handlers. handleAction runs the subclass's onAction and then
 * completes the passed callback context with a plain success, unless it is already finished or
 * onAction called keepContext. A subclass that answers later, from a callback or another thread,
 * must call keepContext before onAction returns.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

abstract class ActionHandler(val action: String, val callbackContext: CallbackContext) {
    private var autoFinalise = true
    protected var lock = AtomicBoolean(false)

    protected abstract fun onAction(arguments: JSONArray?)

    protected fun keepContext() {
        autoFinalise = false
    }

    fun handleAction(action: String, arguments: JSONArray?, callbackContext: CallbackContext) {
        Log.v(LOG_TAG, "handling action " + action + " with arguments " + (arguments?.toString() ?: "(none)"))

        onAction(arguments)

        Log.v(LOG_TAG, "executed action $action")

        // The check uses the callbackContext parameter, not the property.
        if (autoFinalise && !callbackContext.isFinished) {
            Log.v(LOG_TAG, "Auto finalising action $action")
            callbackContext.success()
        }
    }

    companion object {
        private const val LOG_TAG = "ActionHandler"
    }
}
