package ae.mivovio.staysafe.stayathome.jsbridge

import android.app.Activity

import org.json.JSONArray

/**
 * Bridge plugins inherit from this abstract class and provide an implementation to each method of
 * the public JS API (for the plugin). Every override must process the incoming JSON arguments
 * and take action (like invoking a native function, doing a computatation, etc.).
 * <p>
 * The callbackContext passed in is used to get promises resolved or rejected.
 * <p>
 * The callback context will ensure that it is either deferred (queued on the
 * {@link WebViewInvoker} to send the result to the web context), or finished.
 */
abstract class JsPlugin(val activity: Activity) {

    abstract fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean
}
