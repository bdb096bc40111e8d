/*
 * Runs as a foreground service that receives intents and routes each action by type: GPS readouts
 * go straight to the location delegate, beacon readouts start a coroutine, and every other action
 * goes through doAction, which mostly starts LifeCycleShell sequences. Before any action other
 * than start or destroy, the SETUP sequence is run first if it has never completed. Every command
 * also passes through maintainRunningMan, which adds a KillRunningManRequest to the shared
 * companion list hideJobsList and may later stop the service. While a service instance exists, a
 * change in LifeCycleSettings restarts it through startForegroundService.
 */
package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.LocationReadoutDelegate
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationAnalyser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase.FirebaseManager
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.AggregatorQueue
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.putIfAbsentLazy
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.logcat.Log.Companion.d
import ae.mivovio.staysafe.stayathome.utils.logcat.Log.Companion.v
import ae.mivovio.staysafe.stayathome.utils.logcat.Log.Companion.w
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max

import kotlinx.coroutines.Job

/**
 * Foreground service that dispatches lifecycle actions to their sequences.
 */
class ShellService : Service() {

    /**
     * One delegate per service instance serves GPS readouts, beacon readouts and beacon resets.
     */
    private val locationDelegate = LocationReadoutDelegate()
    private var binder : IBinder = BinderInterface()
    /**
     * These actions are handled inline in onStartCommand and timed, and they skip doAction and the
     * SETUP check.
     */
    private val gpsActions = setOf(
            "ae.mivovio.staysafe.stayathome.GPS_NO_SEND_READOUT_ACTION",
            "ae.mivovio.staysafe.stayathome.GPS_READOUT_ACTION",
            "ae.mivovio.staysafe.stayathome.GPS_TRIGGER_READOUT_ACTION")

    override fun onCreate() {
        super.onCreate()
        val context = applicationContext
        Log.setContext(context)
        // onDestroy replaces this hook with a no-op, so setting changes only restart the service
        // while an instance exists.
        LifeCycleSettings.onChange = {
            ContextCompat.startForegroundService(context, Intent(context, ShellService::class.java))
        }
        d(LOG_TAG, "Shell service: onCreate")
    }

    override fun onDestroy() {
        LifeCycleSettings.onChange = {}
        super.onDestroy()
        d(LOG_TAG, "Shell service: onDestroy")
    }

    /**
     * Hands the running instance to a client that binds in the same process, so it can call the
     * service directly.
     */
    inner class BinderInterface : Binder() {
        fun getService() : ShellService {
            return this@ShellService
        }
    }

    override fun onBind(intent: Intent) : IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val context = this@ShellService
        // startForeground runs on every command, before any other decision, since the service is
        // started through startForegroundService.
        startForeground(-255, NotificationsWrapper.startForegroundWithNotification(context))
        // Beacon readouts arrive too often to log one by one, so logAggregator gathers them and
        // logs them as counts per action.
        if (intent?.action in jabberingActions) {
            logAggregator.histogram(obfuscatedAction(intent)) { histogram ->
                v(LOG_TAG, "Shell service: We had the following commands: ${histogram.joinToString(",") { "${it.second}x${it.first}" }}...")
            }
        } else {
            v(LOG_TAG, "Shell service: Command ${obfuscatedAction(intent)}")
        }
        // A null intent, as when the system restarts a sticky service, is treated as START_ACTION.
        val action = intent?.action ?: START_ACTION
        val needsToRunSequence = action !in deadActions
        // While logged out or shutting down, only DESTROY_YOURSELF_ACTION and NOP_ACTION pass. Any
        // other action schedules a destroy and returns START_NOT_STICKY, so the system does not
        // restart the service with it.
        if (isNotActive() && needsToRunSequence) {
            w(LOG_TAG, "Action $action is not allowed off login or when shutting down")
            maintainRunningMan(context, DESTROY_YOURSELF_ACTION, null)
            return Service.START_NOT_STICKY
        }
        val extras = intent?.extras
        maintainRunningMan(applicationContext, action, extras)

        if (action in gpsActions) {
            val startLocation = System.currentTimeMillis()
            locationDelegate.onLocation(applicationContext, intent)
            // The elapsed milliseconds become seconds, so 1234 ms logs as 1.234000 sec.
            val duration = (System.currentTimeMillis() - startLocation) * 0.001
            v(LOG_TAG, "Handling location took %.6f sec".format(duration))
        } else if (action == "ae.mivovio.staysafe.stayathome.ACTION_BEACON_READOUT") {
            // The new job replaces the stored reference under "Beacons". An earlier job is not
            // cancelled by this line.
            jobsKeeper["Beacons"] = handleBeaconsJob(applicationContext, intent)
        } else {
            if (action != START_ACTION && action != DESTROY_YOURSELF_ACTION && LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) {
                d(LOG_TAG, "Starting before performing the sequence")
                doAction(START_ACTION, null)
            }
            doAction(action, extras)
        }
        // START_STICKY asks the system to restart the service with a null intent, which then takes
        // the START_ACTION path above.
        return Service.START_STICKY
    }

    private fun isNotActive() = LifeCycleShell.isShuttingDown() || !LifeCycleShell.loggedInCriterion(context = this)

    /**
     * Picks the first matching branch. Log-out, kick or NOP asks to stop after 500 ms. Destroy or
     * not being logged in asks to stop at once. Shutting down asks to stop after 1000 ms. Showing
     * the running man, or a PANIC or IN_ESCORT work status, asks to keep the service. The last
     * three branches all ask to stop after 5000 ms.
     */
    private fun maintainRunningMan(context: Context, action: String, extras: Bundle?) {
        JobManager.runMain {
            val criterion = when {
                action == LOG_OUT_ACTION || extras?.getBoolean(LOG_OUT_BY_KICK_EXTRA) ?: false || action == NOP_ACTION -> KillRunningManRequest(true, 500)
                action == DESTROY_YOURSELF_ACTION -> KillRunningManRequest(true, 0)
                LifeCycleShell.isShuttingDown() -> KillRunningManRequest(true, 1000)
                !LifeCycleShell.loggedInCriterion(context) -> KillRunningManRequest(true, 0)
                LifeCycleSettings.showRunningMan(context) -> KillRunningManRequest(false, Int.MAX_VALUE)
                setOf(SystemState.WorkStatus.PANIC, SystemState.WorkStatus.IN_ESCORT).contains(SystemState.getWorkStatus()) -> KillRunningManRequest(kill = false)
                PermissionProfileResolver().isPassive() -> KillRunningManRequest(true, 5000)
                SystemState.getPreparednessLevel() != SystemState.PreparednessLevel.ONLINE -> KillRunningManRequest(true, 5000)
                else -> KillRunningManRequest(true, 5000)
            }
            // serviceRef is lateinit, so it has to be set before the delayed check below reads it.
            criterion.serviceRef = WeakReference(this@ShellService)

            // frequent actions are not logged
            if (action !in jabberingActions) {
                v(LOG_TAG, "Foreground service - stop decision: $criterion")
            }
            // Any new command withdraws earlier keep requests, so only the latest keep request can
            // block a stop.
            hideJobsList.removeAll { !it.kill }
            hideJobsList.add(criterion)
            if (criterion.kill) {
                // The delay is at least 50 ms, so a request with 0 ms is checked after 50 ms.
                JobManager.postMain({
                    // Only requests whose void time falls before now plus 200 ms are collected and
                    // dropped. The last of them, in insertion order, decides whether to stop, unless
                    // a later keep request is still listed. For
                    // example, a log-out request made at t has void time t+500 and is checked at
                    // about t+500, so it qualifies.
                    val old = hideJobsList.filter { job -> job.voidTime < TimeCalc.currMs() + 200}
                    hideJobsList.removeAll(old) // remove expired requests
                    // Keep requests have voidTime Long.MAX_VALUE and never count as expired. So
                    // while one is listed, no stop happens even if the latest expired request asks
                    // for one.
                    val latest = old.lastOrNull()
                    if (latest?.kill == true && hideJobsList.none { !it.kill }) {
                        try {
                            // The weak reference lets the stop be skipped when the instance is
                            // already gone.
                            latest.serviceRef.get()?.apply {
                                v(LOG_TAG, "Stopping the foreground service")
                                stopSelf()
                            }
                        } catch (e: Exception) { // eating just in case service is gone
                        }
                    }
                }, criterion.inMs.coerceAtLeast(50))
            }
        }
    }

    /**
     * Actions with no branch here, including null, do nothing. GPS and beacon actions never reach
     * this method.
     */
    private fun doAction(action: String?, extras: Bundle?) {
        when (action) {
            START_ACTION -> startAction()
            REGISTER_FOR_GCM_ACTION -> registerForGcm(extras)
            ON_PUSH_NOTIFICATION -> onPushNotification(extras)
            ACTION_NOTIFICATION -> onNotificationAction(extras)
            REFRESH_CONFIGURATIONS_ACTION -> onRefreshConfiguration()
            WAKE_UP_ACTION -> onWakeUp(extras)
            ALARM_CLOCK_KEEP_ALIVE_ACTION -> onKeepAlive(extras)
            ALARM_CLOCK_HEARTBEAT_ACTION -> d(LOG_TAG, "Heartbeat...")
            BEACON_WATCHDOG_ACTION -> onBeaconResetAction()
            NOP_ACTION -> v(LOG_TAG, "NOP")
            // Missing extras mean a log-out that was not a kick and has an empty reason.
            LOG_OUT_ACTION -> LifeCycleShell.instance.shutdownSystem(
                    this@ShellService,
                    extras?.getBoolean(LOG_OUT_BY_KICK_EXTRA, false) ?: false,
                    extras?.getString(LOG_OUT_REASON_EXTRA).orIfNullOrEmpty("")
            )
            DESTROY_YOURSELF_ACTION -> try {
                stopSelf()
            } catch (e: Exception) {
                // eating edge effects
            }
        }
    }

    /**
     * Builds the SETUP sequence with this service and the application, then runs it.
     */
    private fun startAction() {
        val instance = LifeCycleShell.instance
        val sequence = instance.createSequence(this, SequenceType.SETUP)
        instance.runSequence(sequence.withApplication(application))
    }

    private fun registerForGcm(extras: Bundle?) {
        // Acts only when extras carry a new token under REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN.
        // Otherwise the action does nothing.
        if (extras != null && extras.containsKey(REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN)) {
            FirebaseManager.updateNewTokenToServer(this@ShellService, extras.getString(REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN))
        }
    }

    private fun onPushNotification(extras: Bundle?) {
        // The full PUSH_NOTIFICATION sequence runs when extras are null, or when the
        // quick-response check returns false. Otherwise the push is already handled.
        if  (extras == null || !PushNotificationAnalyser.onQuickResponsePushes(this, VerbosePNData().fromBundle(extras))) {
            LifeCycleShell.instance.runSequence(this, SequenceType.PUSH_NOTIFICATION, extras)
        } else {
            v(LOG_TAG, "Finished handling push")
        }
    }

    private fun onNotificationAction(extras: Bundle?) {
        LifeCycleShell.instance.runSequence(this, SequenceType.ACTION, extras)
    }

    private fun onRefreshConfiguration() {
        LifeCycleShell.instance.runSequence(this, SequenceType.REFRESH_CONFIG)
    }

    private fun onWakeUp(extras: Bundle?) {
        LifeCycleShell.instance.runSequence(this, SequenceType.WAKEY_WAKEY, extras)
    }

    private fun onKeepAlive(extras: Bundle?) {
        LifeCycleShell.instance.runSequence(this, SequenceType.ALARM_CLOCK_KEEP_ALIVE, extras)
    }

    private fun onBeaconResetAction() {
        locationDelegate.resetBeacons(this@ShellService)
    }

    /**
     * voidTime is fixed when the request is built. A request to stop in 500 ms made at 10000 ms
     * gets voidTime 10500, while a keep request gets Long.MAX_VALUE. Adding Int.MAX_VALUE to the
     * Long time does not overflow.
     */
    data class KillRunningManRequest(val kill: Boolean, val inMs: Int = Int.MAX_VALUE) {
        val voidTime = if (kill) TimeCalc.currMs() + inMs else Long.MAX_VALUE
        lateinit var serviceRef: WeakReference<ShellService>
        override fun toString() = "HideRunningManDecision(kill=$kill, inMs=$inMs)"
    }

    interface WakingHandle { fun wakeyWakey(context: Context, extras: Bundle?) }

    /**
     * Times each beacon readout on a UI coroutine and logs the longest duration at most once every
     * 2000 ms.
     */
    private fun handleBeaconsJob(context: Context, intent: Intent?) = launchUI {
        if (intent != null) {
            val stats = maxNanosStats.putIfAbsentLazy("Beacons") { Companion.NanoStats() }
            stats.startMeasure()
            locationDelegate.onBeaconReadout(context, intent)
            stats.accumulate(2000) { ns ->
                v(LOG_TAG, "Max ns for beacons location: $ns")
            }
        }
    }

    /**
     * Strips lowercase letters, digits and dots, so
     * "ae.mivovio.staysafe.stayathome.ACTION_BEACON_READOUT" becomes "ACTION_BEACON_READOUT", and
     * a missing action becomes "None".
     */
    private fun obfuscatedAction(intent: Intent?) = intent?.action?.replace("[a-z0-9.]".toRegex(), "") ?: "None"

    companion object {
        private const val LOG_TAG = "ShellService"
        /**
         * Prefixes the class name, so START_ACTION becomes
         * "ae.mivovio.staysafe.stayathome.lifecycle.ShellService.START_ACTION".
         */
        private fun actionName(action: String) = "${ShellService::class.java.name}.$action"

        val START_ACTION =                      actionName("START_ACTION")
        val DESTROY_YOURSELF_ACTION =           actionName("DESTROY_YOURSELF")
        // push notifications
        val REGISTER_FOR_GCM_ACTION =           actionName("REGISTER_GCM_ACTION")
        /**
         * Extras keys and ON_PUSH_NOTIFICATION are plain strings without the class prefix.
         */
        const val REGISTER_FOR_GCM_ACTION_WITH_NEW_TOKEN = "RegisterForGcmActionWithToken"
        const val REGISTER_FOR_GCM_ACTION_AND_FORCE = "RegisterForGcmActionAndForce"
        const val ON_PUSH_NOTIFICATION =        "OnPushNotification"
        // actions
        val ACTION_NOTIFICATION =               actionName("NOTIFICATION_ACTION")
        val REFRESH_CONFIGURATIONS_ACTION =     actionName("REFRESH_CONFIGURATION")
        // wake up
        const val SEND_PING_ON_WAKE_UP_EXTRA =  "SendPingOnWakeUpExtra"
        val WAKE_UP_ACTION =                    actionName("WAKE_UP_ACTION")
        // Alarm clock
        val ALARM_CLOCK_KEEP_ALIVE_ACTION =     actionName("ALARM_CLOCK_KEEP_ALIVE_ACTION")
        val ALARM_CLOCK_HEARTBEAT_ACTION =      actionName("ALARM_CLOCK_HEARTBEAT_ACTION")
        // circular watchdogs
        val BEACON_WATCHDOG_ACTION =            actionName("BEACON_WATCHDOG_ACTION")
        // log out actions
        const val LOG_OUT_BY_KICK_EXTRA =       "LogOutByKickExtra"
        const val LOG_OUT_REASON_EXTRA =        "LogOutReason"
        val LOG_OUT_ACTION =                    actionName("LOG_OUT_ACTION")
        // No Operation
        val NOP_ACTION =                        actionName("NOP_ACTION")

        /**
         * Shared by every instance, as it lives in the companion object. It is changed only inside
         * JobManager.runMain and JobManager.postMain blocks.
         */
        var hideJobsList : MutableList<KillRunningManRequest> = mutableListOf()

        /**
         * These are the only actions accepted while logged out or shutting down.
         */
        private val deadActions = setOf(DESTROY_YOURSELF_ACTION, NOP_ACTION)
        private val jabberingActions = setOf("ae.mivovio.staysafe.stayathome.ACTION_BEACON_READOUT")
        private val logAggregator = AggregatorQueue<String>(5, 20)
        /**
         * Keyed by job name. Each entry keeps its own maximum and last log time across commands.
         */
        private val maxNanosStats = ConcurrentHashMap<String, NanoStats>()
        private val jobsKeeper = ConcurrentHashMap<String, Job>()

        /**
         * session marks the start of one measurement, and maxValue holds the longest duration in
         * nanoseconds since the last report.
         */
        data class NanoStats(var maxValue: Long = 0, var lastLogged: Long = TimeCalc.currMs()) {
            var session: Long = System.nanoTime()

            fun startMeasure() = apply { session = System.nanoTime() }
            fun accumulate(threshold: Int, f: (Long)->Unit) {
                maxValue = max(System.nanoTime() - session, maxValue)
                // When more than threshold ms have passed since lastLogged, the maximum is
                // reported and then reset. Runs of 3, 7 and 2 ms within 2000 ms report 7000000 ns.
                if (TimeCalc.msSince(lastLogged) > threshold) {
                    lastLogged = TimeCalc.currMs()
                    f(maxValue)
                    maxValue = 0
                }
            }
        }
    }



}
