/*
 * Sends log entries to a remote GELF endpoint over HTTP in the background. spool() appends a
 * WebLogDescriptor to a shared deque and submits a task to a cached thread pool. That task polls
 * entries until the deque is empty, turns each one into a JSON object and POSTs it with http().
 * Each submitted task drains whatever is queued, so one task may send entries that other spool()
 * calls added. Every entry is removed by exactly one poll. Nothing is retried: an entry whose send
 * fails is only logged and then dropped.
 */
package ae.mivovio.staysafe.stayathome.utils.logcat

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONException
import org.json.JSONObject

class ServerLog private constructor() {
    /**
     * Cached pool, so each spool() may start a new thread when no idle one exists.
     */
    private val executorService: ExecutorService = Executors.newCachedThreadPool()
    private var state = State.UNDETERMINED
    /**
     * Shared between spool() callers and the drain tasks.
     */
    private val queue: LinkedBlockingDeque<WebLogDescriptor> =
        LinkedBlockingDeque<WebLogDescriptor>()

    private enum class State {
        UNDETERMINED, ACTIVATED, DEACTIVATED
    }

    companion object {
        val instance = ServerLog()

        private const val LOG_TAG = "ServerLog"
    }

    fun activate(): ServerLog {
        state = State.DEACTIVATED
        return this
    }

    /**
     * get() and put() lock on the same monitor that spool() holds.
     */
    @Synchronized
    private fun get(): WebLogDescriptor? {
        return queue.poll()
    }

    @Synchronized
    private fun put(descriptor: WebLogDescriptor) {
        queue.offer(descriptor)
    }

    @Synchronized
    fun spool(descriptor: WebLogDescriptor) {
        // While the state is DEACTIVATED, the descriptor is neither queued nor sent.
        if (state == State.DEACTIVATED) return
        put(descriptor)

        executorService.submit(object : Runnable {
            override fun run() {
                // Polls until the deque is empty, so an idle task ends at once if another task has
                // already taken the entry.
                var currentDescriptor = get()
                while (currentDescriptor != null) {
                    val dataJSON = JSONObject()
                    try {
                        dataJSON
                            .put("short_message", currentDescriptor.shortMessage)
                            .put("full_message", currentDescriptor.fullMessage)
                            .put("host", currentDescriptor.host)
                            .put("facility", "test")
                            .put("message_type", "log")
                            .put("_time_stamp", Date(currentDescriptor.timeStamp))
                    } catch (ex: JSONException) {
                    }

                    val successful = http("http://log.appserver.example:12203/gelf", dataJSON)
                    Log.d(LOG_TAG, "sending success = $successful")

                    currentDescriptor = get()
                }
            }
        })
    }

    /**
     * Returns true only for a 2xx status. For example, 204 / 100 == 2 gives true, while 302 or 500
     * gives false. Any exception, such as a malformed URL or a timeout, also gives false.
     */
    fun http(urlStr: String, data: JSONObject): Boolean {
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection!!.connectTimeout = 3000
            urlConnection!!.readTimeout = 3000
            urlConnection!!.requestMethod = "POST"
            urlConnection!!.doInput = true
            urlConnection!!.doOutput = true

            val outputStream = urlConnection!!.outputStream
            val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
            writer.write(data.toString())
            writer.close()
            val responseCode = urlConnection!!.responseCode
            return responseCode / 100 == 2
        } catch (ex: Exception) {
            return false
        } finally {
            // Runs on success and failure alike, and skips the call when the connection was never
            // opened.
            urlConnection?.disconnect()
        }
    }
}
