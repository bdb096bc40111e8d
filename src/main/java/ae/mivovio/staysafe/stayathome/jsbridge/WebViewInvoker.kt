package ae.mivovio.staysafe.stayathome.jsbridge

import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.webkit.JavascriptInterface

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * This is the heart of the JS Bridge Invoker.
 * <p>
 * It uses a 'dequeue' method that is bound via webView bindJavascriptInterface.
 * That method pops the CallbackContext at the front of the queue and sends it to the
 * browser as the result of the method, or an empty string if the queue is empty.
 */
class WebViewInvoker(private val browserWrapper: BrowserWrapper) {

    private val queue = ConcurrentLinkedQueue<CallbackContext>()

    init {
        browserWrapper.bindObject(BoundDequeue(), "JsBridgeContext")
    }

    /**
     * Invoked via the CallbackContext.
     * <p>
     * The action is added to a queue, so that a `JsBridgeContext.dequeue()` and be run which
     * dequeues the action.
     */
    fun queue(callbackContext: CallbackContext) {
        queue.add(callbackContext)

        // Ask the browser on the main thread to dequeue the pending callback
        JobManager.postMain(
                { // the webview may be corrupted, so any Throwable is caught
                    try {
                        if (!queue.isEmpty()) {
                            browserWrapper.executeScript("setTimeout(function() {jsBridge.dequeue();}, 50);")
                        }
                    } catch (ignored: Throwable) {
                    }
                })
    }

    fun cleanup() = queue.clear()

    // ********************************************************************
    // DO NOT REMOVE
    // This is bound to the browser in init
    // ********************************************************************
    private inner class BoundDequeue {
        @JavascriptInterface
        fun dequeue(): String {
            return queue.poll()?.run {
                toJson()
            } ?: ""
        }
    }

}
