/*
 * Routes calls from page JavaScript to native plugins and gives each call a synchronous reply. The
 * page calls exec with a plugin name, an action, a JSON argument string and a key. exec wraps the
 * key in a CallbackContext that can hand itself to the WebViewInvoker queue. It then runs the
 * plugin's execute, calls deferIfNotFinished on the context, and returns the context as JSON.
 * Plugins are created on first request and reused after that.
 */
package ae.mivovio.staysafe.stayathome.jsbridge

import ae.mivovio.staysafe.stayathome.jsbridge.plugins.CameraPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.FilePlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.FileTransferPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.Activity
import android.webkit.JavascriptInterface

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException

/**
 * Instantiated as the main JavaScript interface to web view run Js Bridge context. Manages all the
 * raw function calls that are coming from the JavaScript context and forwards them to the correct JsPlugin.
 */
class JsBridge(private val activity: Activity, browserWrapper: BrowserWrapper) {

    /**
     * Holds each plugin after its first successful creation for the life of the bridge. Unknown
     * names are never stored, so each request with an unknown name repeats the lookup.
     */
    private val pluginCache = mutableMapOf<String, JsPlugin>()
    private val webViewInvoker = WebViewInvoker(browserWrapper)

    init {
        // Registers this object under the name "Android", so page scripts can reach exec.
        browserWrapper.bindObject(this, "Android")
        Log.v(LOG_TAG, "Creating. Waking up the JS plugin registrar to make sure that all of its owned constructors are up.")
    }

    // ******************************************************************
    // Do Not Remove
    // WebView attaches and handles JS method calls merged to this class
    // with @JavascriptInterface annotation
    // ******************************************************************
    @JavascriptInterface
    @Synchronized
    fun exec(plugin: String, action: String, argsStr: String, deferredContextKey: String): String? {
        // Malformed argument text does not fail the call: the plugin receives an empty array
        // instead.
        val args = try {
            JSONArray(argsStr)
        } catch (e: JSONException) {
            JSONArray()
        }
        return try {
            // The callback holds only a weak reference to the invoker. If get() returns null, a
            // queued result is silently dropped rather than keeping the invoker reachable.
            val invokerRef = WeakReference(webViewInvoker)
            val context = CallbackContext(deferredContextKey, { invokerRef.get()?.run { queue(it) } })
            // An unknown plugin name is only logged, and the context is still deferred and
            // returned as JSON.
            pluginCache(plugin)?.run {
                execute(action, args, context)
            } ?: run {
                Log.e(LOG_TAG, "Plugin " + plugin + " does not exist!")
            }
            context.deferIfNotFinished()
            context.toJson()
        } catch (e: Exception) {
            Log.printStackTrace(e)
            // Any exception thrown by a plugin or by the context turns into a null reply to
            // JavaScript.
            null
        }
    }

    fun cleanup() {
        webViewInvoker.cleanup()
    }

    fun pluginNamed(name: String): JsPlugin? = pluginCache(name)

    /**
     * Lookup is case-sensitive. For example, "Camera" builds a CameraPlugin once and returns that
     * same instance on later calls, while "camera" returns null.
     */
    private fun pluginCache(serviceName: String): JsPlugin? {
        var pluginInstance = pluginCache[serviceName]
        if (pluginInstance == null) {
            pluginInstance = when (serviceName) {
                "NF" -> NFPlugin(activity)
                "Camera" -> CameraPlugin(activity)
                "FileTransfer" -> FileTransferPlugin(activity)
                "file" -> FilePlugin(activity)
                else -> null
            }
            pluginInstance?.let { pluginInstance ->
                pluginCache[serviceName] = pluginInstance
            }
        }
        return pluginInstance
    }

    companion object {
        private val LOG_TAG = JsBridge::class.java.simpleName
    }
}
