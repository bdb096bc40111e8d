/*
 * Holds the outcome of one JavaScript bridge call as a one-shot promise. Every success, error and
 * discard overload builds a PluginResult and passes it to finish, which keeps only the first
 * result. If deferIfNotFinished ran before that result arrived, finish passes this context to
 * onSuspendedFinish so the reply can be queued. Otherwise the caller reads the result directly.
 * toJson turns the current state into the reply string.
 */
package ae.mivovio.staysafe.stayathome.jsbridge

import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CallbackContext(
        val callbackId: String,
        private val onSuspendedFinish: (CallbackContext) -> Unit
) {

    private val closureListeners: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()

    /**
     * Starts at PENDING and, after the first finish, holds RESOLVED, REJECTED or DISCARDED for
     * good.
     */
    private val state = AtomicReference(PromiseState.PENDING)

    /**
     * Only read or written while holding this object's lock, so finish and deferIfNotFinished see
     * each other's changes.
     */
    private var withinCallerContext = true
    /**
     * Volatile because the message getter reads it without the lock.
     */
    @Volatile
    private var pluginResult: PluginResult? = null

    private val lifeStopwatch =
            Stopwatch()

    fun success(message: JSONObject) {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,

                        message = message
                )
        )
    }

    fun success(message: String) {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,

                        message = message
                )
        )
    }

    fun success(message: JSONArray) {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,

                        message = message
                )
        )
    }

    fun success(message: ByteArray) {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,

                        message = message
                )
        )
    }

    fun success(message: Int) {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,

                        message = message
                )
        )
    }

    /**
     * Resolves without passing a message.
     */
    fun success() {
        finish(
                PluginResult(
                        status = PromiseState.RESOLVED,
                )
        )
    }

    fun error(message: JSONObject) {
        finish(
                PluginResult(
                        status = PromiseState.REJECTED,

                        message = message
                )
        )
    }

    fun error(message: String) {
        finish(
                PluginResult(
                        status = PromiseState.REJECTED,

                        message = message
                )
        )
    }

    fun error(message: Int) {
        finish(
                PluginResult(
                        status = PromiseState.REJECTED,

                        message = message
                )
        )
    }

    /**
     * A third outcome, neither success nor error: isSuccess reports false and toJson sets
     * isDiscarded.
     */
    fun discard(message: String) {
        finish(
                PluginResult(
                        status = PromiseState.DISCARDED,
                        message = message
                )
        )
    }

    val isFinished: Boolean
        get() = state.get() != PromiseState.PENDING

    val message: String?
        get() = pluginResult?.message

    fun isSuccess(): Boolean {
        return state.get() == PromiseState.RESOLVED
    }

    private fun isDiscarded(): Boolean {
        return state.get() == PromiseState.DISCARDED
    }

    private fun finish(
            pluginResult: PluginResult
    ) {
        // The check and the update share one lock, so when two threads finish at once only one
        // result is stored. The return leaves finish entirely, so a second call logs nothing and
        // runs no listeners. Example: deferIfNotFinished() then error("x") makes queueReply true.
        val queueReply = synchronized(this) {
            if (state.get() != PromiseState.PENDING) return
            this.pluginResult =
                    pluginResult
            state.set(pluginResult.status)
            !withinCallerContext
        }
        // Runs after the lock is released, so onSuspendedFinish and the listeners are called
        // without holding this object's monitor.
        run {
            Log.v(LOG_TAG,
                    "JS Plugin context finishes after ${lifeStopwatch.elapsed()}")

            if (queueReply) {
                Log.v(LOG_TAG, "Queueing reply to JS")
                onSuspendedFinish.invoke(this)
            }

            // Runs the queued closure listeners only on the finish that stored the result.
            closureListeners.processAll { it.run() }
        }
    }

    fun toJson(): String {
        val jsonObject = JSONObject()
        // Reading under the same lock as finish keeps message and the flags consistent with one
        // another. With org.json, putting a null message removes the key, so an unfinished context
        // sends no "message" field.
        synchronized(this) {
            try {
                jsonObject.put("message", message)
                jsonObject.put("finished", isFinished)
                jsonObject.put("isSuccess", isSuccess())
                jsonObject.put("isDiscarded", isDiscarded())
                jsonObject.put("messageKey", callbackId)
            } catch (e: JSONException) {
            }
        }

        Log.v(LOG_TAG, "Sending back ${jsonObject.toString().length} bytes")
        return jsonObject.toString()
    }

    /**
     * Only affects a finish that comes later. If the context has already finished, nothing is
     * queued.
     */
    fun deferIfNotFinished() {
        synchronized(this) {
            withinCallerContext = false
        }
    }

    companion object {
        private var LOG_TAG = "JsBridgeCallback"
    }
}
