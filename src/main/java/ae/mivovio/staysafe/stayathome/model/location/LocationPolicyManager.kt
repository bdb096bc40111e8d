/*
 * Keeps location-send counters and timestamps restored from app preferences, and reports them and
 * the watchdog state as alternating label/value string lists on top of AbstractLocationManager.
 * The counters are atomics read by the statistics builder and the watchdog list. resetData clears
 * the send count both in memory and in preferences. The inner BLE class restarts the beacon driver
 * from GlobalScope coroutines with a stop, delay and start sequence. NetworkListener launches
 * sendQueuedLocations each time the network comes up. PrintHoursFormatter and
 * LocationToDescription turn timestamps and locations into display text, using "Never" and "-" for
 * missing values.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BeaconsDriver
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BeaconsDriver.ScanRate
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.location.describeForLog
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.Duration
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer
import android.content.Context
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationPolicyManager internal constructor(
    locationRepository: LocationRepository,
    locationDriver: LocationDriver,
    myStatistics: Statistics,
    myDeviceState: DeviceState,
    drsPreferences: DrsPreferences,
    private val appPreferences: AppPreferences
) : AbstractLocationManager(locationRepository, locationDriver, myStatistics, myDeviceState, drsPreferences) {

    companion object {
        private const val TAG = "LocationPolicyManager"
        /**
         * These statuses count as an active incident; hasActiveIncident is true only when
         * workStatus is one of them.
         */
        private val inIncidentStatuses by lazy(LazyThreadSafetyMode.NONE) {
            setOf(
                SystemState.WorkStatus.EN_ROUTE,
                SystemState.WorkStatus.PANIC,
                SystemState.WorkStatus.IN_ESCORT,
                SystemState.WorkStatus.ON_SCENE
            )
        }
        /**
         * The factories are handed to lazy, so the timer and the job holder are only created on
         * first access.
         */
        private val WatchdogTimerFactory = { SafeTimer("WatchdogBackupTimer") }
        private val PendingWDJobFactory = { AtomicReference<TimerTask>() }
    }

    /**
     * Starts from the stored "latestAggregatedSendTime" value, or 0 when nothing was stored.
     */
    val myLatestAggregatedLatestSendTime: AtomicReference<Long> by lazy(LazyThreadSafetyMode.NONE) {
        AtomicReference(appPreferences.getLong("latestAggregatedSendTime", 0))
    }
    /**
     * Both values are read once at construction; resetData later zeroes sentLocationRecords and
     * its preference, but not latestLocationSentTs.
     */
    private var sentLocationRecords: AtomicLong = AtomicLong(appPreferences.getLong("sentLocationRecords", 0))
    private var latestLocationSentTs: AtomicLong = AtomicLong(appPreferences.getLong("latestLocationSentTs", 0))
    private val watchdogTimer by lazy(LazyThreadSafetyMode.NONE, WatchdogTimerFactory)
    private val bleManager by lazy(LazyThreadSafetyMode.NONE) {
        BLE()
    }
    private val networkListener by lazy(LazyThreadSafetyMode.NONE) {
        NetworkListener()
    }

    /**
     * Each list alternates a label with its value, so entries must be added in pairs to keep
     * labels and values aligned.
     */
    private fun downloadLocationStatistics() {
        statistics.locationTrackerStatistics = listOf(
            "Last Send Attempt",
            latestLocationSend(),
            "Location Sends",
            sentLocationCount(),
            "Latest" + " Location",
            LocationToDescription(this.newestLocationThatWasReported()),
        )
        statistics.locationStatistics = listOf(
            "Last Send Attempt",
            PrintHoursFormatter(SimpleDateFormat.getTimeInstance() as SimpleDateFormat)(latestLocationSentTs.get()),
            "Location Sends",
            sentLocationRecords.get().toString()
        )
    }

    /**
     * Built on each access, so every call returns the current values.
     */
    private val locationWatchdogProblems: List<String>
        get() = run {
        listOf(
            "Inactivity Watchdog restarted",
            AlarmReceiver.watchdogStartCount().toString(),
            "Backup Watchdog restarted",
            watchdogCount.get().toString(),
            "Last Location Update Request",
            PrintHoursFormatter(SimpleDateFormat.getTimeInstance() as SimpleDateFormat)(this.lastLocationCheckTs.get()),
            "Last Update Location",
            LocationToDescription(this.lastLocationUpdateTried.get())
        )
    }

    /**
     * Backup for Location Updates
     */
    internal var watchdogCount = AtomicInteger()

    /**
     * Holds the pending watchdog job, if one has been scheduled.
     */
    private val pendingWDJob: AtomicReference<TimerTask> by lazy(LazyThreadSafetyMode.NONE, PendingWDJobFactory)
    internal var lastLocationUpdateTried = AtomicReference<Location>()
    internal var lastLocationCheckTs = AtomicLong()
    internal var isGpsWorkingProperly = AtomicBoolean(false)

    private val hasActiveIncident: Boolean
        get() = inIncidentStatuses.contains(workStatus)

    /**
     * Scanning for beacons.
     */
    inner class BLE : Driver.ResultListener {
        val driver = BeaconsDriver()

        fun stopScan() {
            driver.stopScan()
        }

        /**
         * Resets the scan to the new rate; for [ScanRate.NONE] scanning is stopped and
         * resumed at low rate after 3 seconds.
         */
        fun lowerScanRate(newScanRate: ScanRate) {
            // When contextRef holds no context, nothing is launched and the scan rate stays as it
            // is.
            contextRef.get()?.let { context ->
                GlobalScope.launch {
                    // ScanRate.NONE is never passed to the driver: the scan is stopped, and after
                    // 3 seconds a scan that was active is started again at LOW instead.
                    val scanRate = if (newScanRate != ScanRate.NONE) newScanRate
                    else {
                        // Captured before stopping, so that after the pause only a scan that was
                        // running is restarted.
                        val wasScanning = driver.isScanning
                        stopScan()
                        delay(3000)
                        if (wasScanning) driver.startScan(context, ScanRate.LOW)
                        return@launch
                    }
                    // Any rate other than NONE goes through the normal restart, which does nothing
                    // if the driver is idle.
                    resetBeaconsIfScanning(context, scanRate)
                }
            }
        }

        /**
         * Restarts an active scan at the given rate, after 1 second.
         */
        fun resetBeaconsIfScanning(context: Context, withRate: ScanRate) {
            // The work runs in a coroutine, so this returns before the restart. The scan is
            // stopped, then started again 1 second later at the new rate.
            GlobalScope.launch {
                if (!driver.isScanning) {
                    Log.v(TAG, "Not resetting beacons, as they are not active")
                    return@launch
                }

                Log.v(TAG, "Resetting beacons")
                driver.stopScan()
                delay(1000)
                driver.startScan(context, withRate)
            }
        }

        /**
         * Restarts an active scan at high rate, if the context is still available.
         */
        private inner class OnBeaconResultRestart : () -> Unit {
            override fun invoke() {
                contextRef.get()?.let {
                    resetBeaconsIfScanning(it, ScanRate.HIGH)
                }
            }
        }

        /**
         * Restarts an active scan at high rate.
         */
        private inner class StartScanRestart(private val context: Context) : () -> Unit {
            override fun invoke() {
                resetBeaconsIfScanning(context, ScanRate.HIGH)
            }
        }

        // Forwards whether any beacon data arrived to statistics.markBeaconsSent.
        private inner class OnBeaconResultStatistics : (Boolean) -> Unit {
            override fun invoke(haveReceivedData: Boolean) {
                statistics.markBeaconsSent(haveReceivedData)
            }
        }

    }

    private fun applyLastFixedLocation(fixedLocation: FixedLocation?) {
        // A null fixed location reports nothing; otherwise it is reported from a coroutine with
        // alwaysOverride and false.
        fixedLocation?.let {
            GlobalScope.launch {
                reportLocation(it, alwaysOverride, false)
            }
        }
    }

    override fun locationWatchdogInfo(): List<String> {
        return this.locationWatchdogProblems
    }

    /**
     * The getter never yields null and defaults to false; the setter ignores null, so a stored
     * value cannot be cleared through it.
     */
    override var isSendMinorChanges: Boolean?
        get() = appPreferences.getBoolean("isSendMinorChanges", false)
        set(value) {
            if (null == value) {
                return
            }

            appPreferences.putBoolean(
                "isSendMinorChanges",
                value
            )
        }


    override suspend fun resetData() {
        // The superclass reset runs first; the send count is then zeroed in memory and in
        // preferences so the two stay equal.
        super.resetData()

        sentLocationRecords.set(0)

        appPreferences.putLong(
            "sentLocationRecords",
            0
        )
    }

    override fun sentLocationCount(): Long {
        return this.sentLocationRecords.get()
    }

    override fun latestLocationSend(): String {
        // Example: a timestamp of 0 gives "Never"; a real epoch time gives "#" followed by the
        // locale's time of day.
        return PrintHoursFormatter(SimpleDateFormat.getTimeInstance() as SimpleDateFormat).invoke(latestLocationSentTs.get()).toString()
    }

    inner class NetworkListener : NetworkStateMonitor.Listener {
        override fun onAddListener(instance: NetworkStateMonitor.Listener) {
        }

        override fun onRemoveListener(instance: NetworkStateMonitor.Listener) {
        }

        override fun networkUp() {
            // Each network-up event launches a separate sendQueuedLocations call, so overlapping
            // calls are possible.
            GlobalScope.launch {
                sendQueuedLocations()
            }
        }

        override fun onNetworkDown(leavingNetworkState: String) {
            // Do nothing / Ignored.
        }
    }

    private class TransmitLocationBulkComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Location).time, (o2 as Location).time)
        }
    }

    private class PrintHoursFormatter(private val formatter: SimpleDateFormat) : (Long) -> CharSequence {
        override fun invoke(timestamp: Long): CharSequence {
            // A value of 0 or below gives "Never". A value under 364 days in milliseconds is shown
            // as a Duration, "~hours:min:sec". Anything larger is treated as an epoch time and
            // formatted as "#" plus the time of day.
            return when {
                timestamp <= 0 -> "Never"
                timestamp < 86400000L * 364 -> Duration(timestamp).run {
                    "~$hours:$min:$sec"
                }
                else -> "#${formatter.format(Date(timestamp))}"
            }
        }
    }

    private object LocationToDescription : (Location?) -> CharSequence {
        override fun invoke(location: Location?): CharSequence {
            // A null location, or a null description, gives "-".
            return location?.describeForLog() ?: "-"
        }
    }
}
