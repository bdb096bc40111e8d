package ae.mivovio.staysafe.stayathome.model.communication

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.debug.DebugUtils
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.dropToSize
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Monitors the communication to the server, mostly by calling HTTP and analyzing the result.
 * The class will allow application to register to status changes and it will also report the
 * last communication event.<bR>
 * <p>
 * In addition to past HTTP comm events, this class will also register to system events and check
 * connectivity by sending HTTP GET KeepAlive ping to the server.<bR>
 * <p>
 * To use this class, it should be registered to once by the app.
 *
 * @see HttpTransceiver.setMonitorReportFunc
 */
class CommunicationMonitor(context: Context) : WeakRegister<CommunicationMonitor.NetworkEvents?>() {
    private val contextRef: WeakReference<Context>
    private val context: Context?
        private get() = contextRef.get()

    private var lastPingData : LastPing? = null

    data class LastPing (val timeStamp : Long, var future: FuturePromise<Boolean>? = null)

    enum class KeepAliveReason(val reason : String) {
        APP("app"),
        ECHO("echo"),
        WTF("wtf"),
    }

    /**
     * Base class for listeners to the events of this class.
     */
    interface NetworkEvents {
        /**
         * This will be called with any change in network connectivity level.
         *
         * @param status The new connectivity status.
         * @see ConnectivityStatus
         */
        fun onNetworkConnectivityChange(status: ConnectivityStatus)
    }

    private val isAlreadyPinging = AtomicBoolean(false)

    private val historyItems: ConcurrentLinkedQueue<HistoryItem> = ConcurrentLinkedQueue()

    private val currentStatus = AtomicReference(ConnectivityStatus.UNKNOWN)
    private val networkListener = NetworkListener()

    /**
     * A notification from the transport class (HTTP) about the last operation.
     *
     * @param urlStr                The URL that execution ended with (might be after folding).
     * @param statusCode            The status code retruned.
     * @param optionalPayload       The request payload, if any, logged on a bad request.
     * @param legitimateStatusCodes Expected HTTP status codes that are only logged verbosely.
     */
    private fun reportHttpStatusCode(
        urlStr: String,
        statusCode: Int,
        optionalPayload: String?,
        legitimateStatusCodes: Set<Int>) {
        // Once the context is collected, nothing is recorded, logged or reported.
        val context = this.context ?: return

        // Save for future estimations
        val item = HistoryItem(statusCode)
        historyItems.add(item)

        // Witness us. Actually - let the notifier decide whether this chances anything
        NetworkConnectivityManager.getInstance(context).onNetworkWitness()

        // Expected codes are checked first, so an expected 400 or 4xx is only logged verbosely.
        when{
            legitimateStatusCodes.contains(statusCode) -> {
                Log.v(LOG_TAG, "*** Got $statusCode error from HTTP ***\n${DebugUtils.stackTrace()} ")
            }
            400 == statusCode -> {
                Log.e(LOG_TAG, "*** Got Bad request for $urlStr\n$optionalPayload")
            }
            401 <= statusCode && 499 >= statusCode -> {
                Log.e(
                    LOG_TAG,
                    "******* Got $statusCode from $urlStr *******\n${DebugUtils.stackTrace()}"
                )
            }
        }


        // If the server responded with NOT AUTHORIZED - kick the app out.
        if (403 == statusCode) {
            // A 403 still proves the server answered, so reachability is reported before the
            // log-out starts.
            reportInternetStatus(ConnectivityStatus.SERVER_REACHABLE)
            onNotAuthorised()
        }
        // Otherwise - any status below 500 means the server answered. If not, let
        // the system estimate
        else {
            // 403 is handled above. Any status in 0..499 means the server answered. Anything else
            // relies on the device's network state; for example, 503 with the network up gives
            // INTERNET_REACHABLE.
            val newStatus = when (statusCode) {
                in 0..499 -> ConnectivityStatus.SERVER_REACHABLE
                else      -> when {
                    NetworkConnectivityManager.getInstance(context).isNetworkAvailable() -> {
                        ConnectivityStatus.INTERNET_REACHABLE
                    }
                    else                                                               -> {
                        ConnectivityStatus.NO_WEB
                    }
                }
            }
            reportInternetStatus(newStatus)
        }

        // Clean up - not to waste memory
        historyItems.dropToSize(100)

    }


    /**
     * @param status One of [ConnectivityStatus].
     */
    private fun reportInternetStatus(status: ConnectivityStatus) {
        // getAndSet is atomic, so only the caller that actually changes the status notifies, and
        // repeating the same status notifies nobody.
        val lastStatus = currentStatus.getAndSet(status)
        if (lastStatus != status) {
            // Report
            Log.v(LOG_TAG, "Report internet status: " + status)
            val listeners = getCallees(NETWORK_STATE_CHANGE)
            for (l in listeners) {
                // Each listener is guarded separately, so one that throws does not stop the rest
                // from being told.
                try {
                    l!!.onNetworkConnectivityChange(status)
                } catch (e: Exception) {
                    Log.printStackTrace(LOG_TAG, "ReportInternetStatus excepts on $e", e.stackTrace)
                }
            }
        }
    }

    /**
     * Performs HTTP get to the server in the background, unless pinged lately.
     *
     * @return A promise resolved with true if got positive HTTP status, else the promise of
     * the last ping (if any).
     */
    private fun pingInternal(unlessPingedSecAgo : Int) : FuturePromise<Boolean>? {
        var ret : FuturePromise<Boolean>? = null

        // With no previous ping the age is measured from time stamp 0, so the first call passes
        // the age check.
        val lastPingedSecAgo =  TimeCalc.secSince(lastPingData?.timeStamp ?: 0L)

        // A new ping starts only when the last one is older than the threshold and none is in
        // flight; compareAndSet lets exactly one caller win, and every other caller falls through
        // to the stored promise.
        if (lastPingedSecAgo > unlessPingedSecAgo && isAlreadyPinging.compareAndSet(false, true)) {
            // Setting promise
            val promise: FuturePromise<Boolean> = FuturePromise.create()
            ret = promise
            // Stored before the job is submitted, so callers arriving while the ping runs get this
            // same promise.
            lastPingData = LastPing(TimeCalc.currMs(), promise)

            // Pinging in a background thread
            JobManager.submit(Runnable {
                val retCode = pingSync()
                val success = retCode.isSuccess
                if (success) {
                    reportInternetStatus(ConnectivityStatus.SERVER_REACHABLE)
                }
                // The flag is cleared before the failure is thrown, so a failed ping does not
                // block later pings.
                isAlreadyPinging.set(false)
                if(!success) {
                    // Throwing makes OnDone receive an exception, which resolves the promise with
                    // false.
                    throw CaughtException(retCode.exception)
                }
            }, "PingTask", JobManager.OnDone{ exception: Throwable? ->
                promise.resolve(null == exception) })

        }
        else {
            // May be a promise that has already resolved, or one still running.
            ret = lastPingData?.future

            // The ret might be null in case we never pinged yet
        }

        return ret

    }

    /**
     * Listener for the system network events. This will receive computed events from
     * NetworkConnectivityManager
     */
    private inner class NetworkListener : NetworkConnectivityManager.OnNetworkConnectivityListener {
        override fun networkUp() {
            // A success within the last 20 s is trusted as is. Otherwise a ping confirms the
            // server, subject to the default 5 s throttle.
            if (secSinceLastSuccess() > 20)
                ping()
            else
                reportInternetStatus(ConnectivityStatus.SERVER_REACHABLE)
        }

        override fun networkDown() {
            reportInternetStatus(ConnectivityStatus.NO_WEB)
        }
    }


    /**
     * This is a single HTTP communication event
     */
    internal class HistoryItem(private val statusCode: Int) {

        internal val timeStamp = TimeCalc.currMs()

        fun isSuccessful() : Boolean {
            // Only 2xx counts as success, so 3xx does not refresh the last-success time.
            return 200 <= statusCode && 299 >= statusCode
        }

    }

    companion object {
        private const val LOG_TAG = "CommunicationMonitor"
        private const val NETWORK_STATE_CHANGE = "NetworkStateChange"
        const val NEVER_BEFORE = Long.MAX_VALUE

        private var instance: CommunicationMonitor? = null

        /**
         * 0 means no push has been received since start or the last shutdown.
         */
        var lastPushTs: Long = 0 // Initialize as - never had a push
            private set

        /**
         * Upon authorisation error (HTTP 403), this will force logout process.
         */
        private fun onNotAuthorised() {

            // Uses the instance's context, which is missing after shutdown or once collected.
            val ctx = instance?.context ?: run {
                Log.w(LOG_TAG, "NO CONTEXT ON NON AUTHORISED CALL")
                return
            }

            ContextCompat.startForegroundService(ctx,
                Intent(ctx, ShellService::class.java)
                    .setAction(ShellService.LOG_OUT_ACTION)
                    .putExtra("LogOutReason", "Not Authorised")
                    .putExtra("LogOutByKickExtra", true)
            )
        }

        /**
         * A call from the upper layer (notification reception) that the system has
         * just received a push notification. This might be taken into account for the next
         * ping test or not...
         */
        fun reportPush() {
            lastPushTs = TimeCalc.currMs()
        }

        /**
         * Starts the Communication monitoring system: creates (if needed) an instance of the
         * monitor class and register for Network events.
         *
         * @param context A context; its application context is kept
         */
        fun start(context: Context): CommunicationMonitor {
            // Later calls return the existing instance and ignore the context passed in.
            if (null == instance) {
                instance = CommunicationMonitor(context)
            }
            return instance!!
        }

        /**
         * This is intended to be called by the main for perseverance on termination.
         */
        @Synchronized
        fun shutdown() {
            lastPushTs = 0 // Never pushed
            val monitor = instance
            if (null != monitor) {
                // Detaches the listener, so system network events no longer reach the old monitor.
                NetworkConnectivityManager.checkInstance()?.removeListener(monitor.networkListener)

            }
            instance = null
        }

        /**
         * Registers for status change events
         *
         * @param callback The callback for receiving events.
         * @return true if the call did take place else not (i.e. it was too early)
         */
        fun register(callback: NetworkEvents?): Boolean {
            // Returns false before start or after shutdown; the callback is not kept for later.
            val ret = null != instance
            if (null != instance) {
                instance!!.register(NETWORK_STATE_CHANGE, callback)
            }
            return ret
        }

        /**
         * Unregisters from status events
         *
         * @param callback The callback for receiving events.
         */
        fun unregister(callback: NetworkEvents?) {
            if (null != instance) {
                instance!!.unregister(
                    NETWORK_STATE_CHANGE,
                    callback
                )
            }
        }

        /**
         * Pings the server in the background unless it was pinged lately.
         *
         * @return A promise for the ping result, or null if there is no monitor.
         */
        @Synchronized
        fun ping(unlessPingedSecAgo: Int = 5) : FuturePromise<Boolean>? {
            // Synchronized so the age check and the write to lastPingData are not interleaved
            // between callers.
            return instance?.pingInternal(unlessPingedSecAgo)
        }

        /**
         * Performs synchronic HTTP get to the server, checks the result and returns.
         *
         * @return The final result.
         */
        private fun pingSync() : HttpRetcode {
            val http = HttpTransceiver()
            val uriComposer = UriComposer()
            val uri =  uriComposer.appendPath("KeepAlive/Check/json/#org/#org").toString()

            return http.get(uri)
        }

        /**
         * @return Time since last successful network event in seconds.
         */
        fun secSinceLastSuccess(): Long {
            val monitor = instance ?: return Long.MAX_VALUE

            val item = monitor.historyItems.filter {
                it.isSuccessful()
            }.map {
                it.timeStamp
            }.maxOrNull()

            val lastTs = item ?: Long.MIN_VALUE

            // If no successful item exists, lastTs is Long.MIN_VALUE and the result is
            // Long.MAX_VALUE.
            return when (lastTs > 0) {
                true -> TimeCalc.secSince(lastTs)
                else -> Long.MAX_VALUE
            }
        }

        /**
         * UNKNOWN whenever no monitor is running.
         */
        val status: ConnectivityStatus
            get() = instance?.currentStatus?.get() ?: ConnectivityStatus.UNKNOWN

        /**
         * In case connectivity last status is @ConnectivityStatus.SERVER_REACHABLE, then return
         *
         * @return true - The last connectivity status was @ConnectivityStatus.SERVER_REACHABLE
         **/
        fun isServerReachable() : Boolean {
            return status == ConnectivityStatus.SERVER_REACHABLE
        }

        /**
         * @return Approximate time stamp of the last successful network event
         */
        fun lastSuccessTs(): Long {
            // Rounded to whole seconds; for example, a success 30 s ago gives currMs - 30000.
            // With no successful event yet, NEVER_BEFORE is returned.
            val secSince = secSinceLastSuccess()
            if (Long.MAX_VALUE == secSince) {
                return NEVER_BEFORE
            }
            return TimeCalc.currMs() - secSince * 1000
        }

        /**
         * Sends a keep-alive ping to the server.
         *
         * @param reason The reason why the ping is requested
         * @param otherInfo Additional information sent along with the ping
         */
        fun sendKeepAlivePing(reason: KeepAliveReason, otherInfo: String = "") : Boolean {
            // Lets build a JSON payload for the server
            val configurationStore = ConfigurationStore.getInstance()
            val jsonData = JsonBuilder(
                "UserId" to configurationStore.userId,
                "Reason" to reason.reason,
                "OtherInfo" to otherInfo,
                "UpdateLastCommunication" to true
            ).toString()

            // Constructing a transport class
            val http = HttpTransceiver()

            // Now we need a URI
            val urlComposer = UriComposer()
            val url =
                urlComposer.appendPath("MobileApp/KeepAlive2/json/#org/#org").toString()

            // Sent on the calling thread, unlike ping, which uses a background job.
            val retCode = http.post(url, jsonData)
            Log.d(LOG_TAG, "Pinged the server ($reason): ${if (retCode.isSuccess) "Success" else "Failure" }")

            return retCode.isSuccess
        }
    }

    /**
     * @param context The local context of the calling entity.
     */
    init {
        // Only the application context is kept, so no activity is held by the monitor.
        contextRef = WeakReference(context.applicationContext)
        NetworkConnectivityManager.getInstance(context).addListener(networkListener)
        // Routes every HTTP result through reportHttpStatusCode, which feeds the history and the
        // status.
        HttpTransceiver.monitorReportFunc = ::reportHttpStatusCode
    }
}
