/*
 * Drives the device location pipeline: it maps the system work status and preparedness level to a
 * location policy from configuration, applies that policy to the location driver, and filters,
 * queues and transmits readouts to the backend. Readouts arrive through reportLocation,
 * sendBestLocation or the driver callbacks and are handed to one single-threaded coroutine, where
 * filterAndSendLocations applies diversion, freshness, timestamp-threshold and significance checks
 * before actuallySendLocation sends one location or flushes the failed-send queue in bulk. A fixed
 * location kept in preferences replaces real readouts while the user is not in an incident status.
 * Beacon scanning runs through the inner BLE class, and a watchdog made of an alarm, a timer task
 * and a dispatcher job is rescheduled on each report. Policies reach the driver only after its
 * ready callback releases driverLatch.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.bit.PMBit
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.LocationDriver
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.LocationTransmitter
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BLEData
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BeaconsDriver
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateCallback
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateRegistrar
import ae.mivovio.staysafe.stayathome.model.transport.TransactionRetcode
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.utils.arithmetics.CharMath
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.RunnableRegistrar
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.jobschedwrapper.FirebaseJobWrapper
import ae.mivovio.staysafe.stayathome.utils.location.ageMs
import ae.mivovio.staysafe.stayathome.utils.location.ageStr
import ae.mivovio.staysafe.stayathome.utils.location.describeForLog
import ae.mivovio.staysafe.stayathome.utils.location.isSamePointAs
import ae.mivovio.staysafe.stayathome.utils.location.realTimeStamp
import ae.mivovio.staysafe.stayathome.utils.location.LocationTs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.sensors.Barometer
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location

import androidx.core.app.AlarmManagerCompat

import com.firebase.jobdispatcher.Job
import com.firebase.jobdispatcher.Trigger

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLHandshakeException

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A central class, configuring and managing the GPS driver. Works per current system state, as per configuration.
 */
class LocationPolicyManager(context: Context) {

    /**
     * Weak reference to the application context, so this manager does not keep it alive; every use
     * goes through the nullable getter below, and most methods silently do nothing once it has
     * been cleared.
     */
    private val contextRef = WeakReference(context.applicationContext)
    private val context: Context?
        get() = contextRef.get()

    /**
     * Minimum displacement in meters passed to the driver for each accuracy type, filled in init;
     * applyPolicyToGps falls back to 10 if a key is missing.
     */
    private val displacementThresholdEnumMap = EnumMap<LocationPolicyData.AccuracyType, Int>(LocationPolicyData.AccuracyType::class.java)

    /**
     * Listens for the network becoming available.
     */
    private val onNetworkConnectivityListener = NetworkListener()
    /**
     * Listener instances are kept as fields so that shutdown can unregister exactly the objects
     * registered in registerEventListeners.
     */
    private val onLocationPolicyChangedListener = OnLocationPolicyChangedListener()
    private val systemStateListener = OnSystemStateChange()

    /**
     * Locations whose send failed, kept in arrival order for a later bulk send; queueLocation caps
     * it at MAX_QUEUED_LOCATIONS by dropping the oldest entries.
     */
    private val locationQueue = ConcurrentLinkedQueue<Location>()

    /**
     * Minimal timestamp allowed for GPS readout as per current policy settings.
     */
    private var timeStampThreshold: Long? = 0L
        /**
         * The setter never lowers the threshold and backs every new value off by one minute, with
         * null read as 0. Example: field 0, assign 1_000_000 gives max(0, 940_000) = 940_000;
         * assigning 900_000 afterwards keeps 940_000.
         */
        private set(value) {
            field = max(field ?: 0L, (value ?: 0L) - 60_000L)
        }


    /**
     * A single thread dedicated to GPS events: receiving them and sending them.
     * That way a clear order of operations is kept.
     */
    private val coroutine = Cor(Cor.singleThreadContext("LocationContext"))

    /**
     * Statistics about readouts and sending.
     */
    val statistics = LocationStatistics()


    /**
     * Newest readout from any source; written by getBestLocation and filterAndSendLocations, and
     * compared with isSamePointAs at the end of getBestLocation to decide whether the result gets
     * re-timestamped.
     */
    private var lastLocationReadout: Location? = null

    /**
     * A location that was processed and is about to be sent.
     */
    private var lastLocationAboutToSend: Location? = null

    /**
     * The last location reported to the backend
     */
    private var lastSentLocation: Location? = null

    /**
     * Wall-clock ms of the last single-location request; throttles requestSingleLocationReadout
     * and feeds the staleness test in sendBestLocation.
     */
    private var lastSingleLocationRequest = 0L

    /**
     * Starts as the silent policy; configure replaces it, and the setter logs each change.
     */
    var policy: LocationPolicyData.Item? = LocationPolicyData.silentPolicy
        private set(value) {
            field = value
            Log.d("LocationPolicyManager", "policy is now $policy")
        }

    /**
     * Released once the location driver is ready; policies are not applied before that.
     */
    private val driverLatch = CountDownLatch(1)

    /**
     * Holds OnLocationListener registrations; call is invoked with each location about to be sent,
     * callOnSending after a successful single or bulk send.
     */
    private val locationRegistrar = LocationRegistrar()

    /**
     * Count of transmissions in flight, incremented and decremented around the HTTP send in
     * transmitLocationNow.
     */
    private val sendingBusy = AtomicInteger()


    /**
     * Tracks the time of the last sending attempt and whether a fatal error was seen; shutdown
     * resets it.
     */
    private val useSocketResolver = UseSocketResolver()

    /**
     * Increments on every schedule and cancel of the watchdog; a backup timer task fires its
     * intent only if the id it captured is still current, and the id also travels as an extra in
     * the broadcast intent.
     */
    private val watchdogRequestId = AtomicInteger(0)

    /**
     * Created lazily on first use; runs the in-process backup task that mirrors the alarm.
     */
    private val watchdogTimer: SafeTimer by lazy {
        SafeTimer(GPS_WATCHDOG_TIMER_NAME)
    }
    /**
     * Built from the constructor's context parameter, which shadows the weak-referenced property
     * in this initializer.
     */
    private val firebaseJobWrapper = FirebaseJobWrapper(context)

    /**
     * Holds the currently scheduled backup TimerTask so that the next schedule or a cancel can
     * cancel it.
     */
    private val pendingWDJob: AtomicReference<TimerTask> by lazy {
        AtomicReference<TimerTask>()
    }


    // last fixed location
    private var fixedLocation: FixedLocation? = null

    /**
     * The fixed location, if one was set
     */
    @Synchronized
    fun getFixedLocation() = fixedLocation

    /**
     * Internal setter that also records the new value with PMBit; the public overload taking a
     * Location handles persistence and side effects.
     */
    private fun setFixedLocation(value: FixedLocation?) {
        fixedLocation = value
        PMBit.instance.recordState(value)
    }


    /**
     * Scheduled watchdog
     */
    private var firebaseJob: Job? = null

    /**
     * Time the scheduled watchdog fires; -1 when none is scheduled
     */
    private var scheduleVoidTime: Long = -1

    /**
     * Set to false exactly once by shutdown through compareAndSet; reportLocation, the network
     * callback and applyLastFixedLocation return early afterwards.
     */
    private val usable = AtomicBoolean(true)

    /**
     * Reacts to organization configuration updates by resetting or stopping beacon scanning.
     */
    private val orgConfigListener = OrgConfigListener()

    /**
     * On a location permission grant, scanning starts only if sending is allowed under the current
     * policy; getBeaconsHandler itself requires the permission, so the handler may be created here
     * for the first time. A denial stops any running scan.
     */
    private val permissionListener = object : PermissionManager.Listener {
        override fun granted(permission: PermissionManager.Permission) {
            if (allowedToSendLocation(false)) context?.also { getBeaconsHandler()?.startScan(it) }
        }

        override fun denied(permission: PermissionManager.Permission) {
            getBeaconsHandler()?.stopScan()
        }
    }

    /**
     * Beacon shipping interval in seconds; configure sets it from the BEACONS_RATE policy with a
     * floor of 5, and BLE derives its throttle, watchdog delays and beacon expiry from it.
     */
    private var beaconsRate = 20

    /**
     * Created on demand by getBeaconsHandler and dropped in shutdown.
     */
    private var bleHandler: BLE? = null

    /**
     * Setting type last passed to configure; null at start, so the first configure always counts
     * as a mode change. Used to detect leaving SILENT and to toggle beacon scanning.
     */
    private var prevMode: LocationPolicyData.SettingType? = null

    /**
     * Assigned once in init; nullable, so every call on it is guarded.
     */
    private val locationDriver: LocationDriver?

    private var transmitter: LocationTransmitter? = null

    /**
     * Order matters: the displacement map must exist before any policy is applied, and the
     * driver's ready callback is registered before setStateFromSystemState so that a policy chosen
     * earlier is reapplied once the driver is ready.
     */
    init {
        displacementThresholdEnumMap[LocationPolicyData.AccuracyType.HIGH] = 0
        displacementThresholdEnumMap[LocationPolicyData.AccuracyType.BALANCED] = 10
        displacementThresholdEnumMap[LocationPolicyData.AccuracyType.LOW] = 1000
        displacementThresholdEnumMap[LocationPolicyData.AccuracyType.NONE] = 1000

        locationDriver = LocationDriver(context)
        // applyPolicyToGps skips while driverLatch is still held; this callback releases it,
        // applies the current policy and, if sending is allowed, sends the best known location and
        // asks for a fresh readout.
        locationDriver?.whenReady {
            driverLatch.countDown()
            applyPolicyToGps(policy)
            if (allowedToSendLocation(false)) {
                sendBestLocation(LocationPolicyOverrideRules(false, false), MIN_REASONABLE_INTERVAL)
                requestSingleLocationReadout(true, null)
            }
        }
        registerEventListeners()
        setStateFromSystemState()
        transmitter = LocationTransmitter(context)
        // Restores the fixed location persisted by setFixedLocation(Location), reading an empty
        // default when nothing was stored.
        setFixedLocation(FixedLocation.fromJsonStr(Prefs.read(context, GPS_POLICY_FIXED_LOCATION, "")))

        PermissionManager.instance.register(context, PermissionManager.Permission.LOCATION, permissionListener)
    }

    /**
     * Override rules with both flags set, used when a location must go out regardless of the usual
     * checks: leaving silent mode, clearing a fixed location and resending the stored fixed
     * location.
     */
    val alwaysOverride = LocationPolicyOverrideRules(true, true)

    /**
     * Start of the current beacon-intent rate window in reportReadout; -1 means no window is open.
     */
    private var beaconRateTs = -1L

    /**
     * Registers for network, system state, location policy and organization configuration events.
     */
    private fun registerEventListeners() {
        // Registration happens only while a context is available; shutdown removes the same
        // listeners under the same event names.
        context?.let {
            NetworkConnectivityManager.getInstance(it).addListener(onNetworkConnectivityListener)
            (GlobalCallbackRegistrar.getInstance().getRegister("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
                .register("StateChangeEvent", systemStateListener)
            (GlobalCallbackRegistrar.getInstance()
                .getRegister("ConfigChangeRegistrar", RunnableRegistrar::class.java) as RunnableRegistrar)
                .register("GpsPolicyConfigsChanged", onLocationPolicyChangedListener)

            ConfigurationStore.instance.registrar.register("OrgConfigUpdatedEvent", orgConfigListener)
        }
    }

    /**
     * Release resources so that it would be GCed.
     */
    @Synchronized
    fun shutdown(context: Context) {
        // Only the first call proceeds; later calls return at once.
        if (!usable.compareAndSet(true, false)) return
        PermissionManager.instance.unregister(permissionListener)
        ConfigurationStore.instance.registrar.unregister("OrgConfigUpdatedEvent", orgConfigListener)
        // Beacon scanning is stopped and the handler dropped before the location driver and the
        // coroutine are shut down.
        getBeaconsHandler()?.stopScan()
        getBeaconsHandler()?.shutdown()
        locationRegistrar.clear()
        bleHandler = null
        cancelWatchdog(context)
        locationQueue.clear()
        locationDriver?.shutdown(context)
        // After this, no further readout handling can be queued on the location thread.
        coroutine.shutdown()
        useSocketResolver.reset()
        watchdogTimer.stop()
        NetworkConnectivityManager.checkInstance()?.removeListener(onNetworkConnectivityListener)
        (GlobalCallbackRegistrar.getInstance().getRegister("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
            .unregister("StateChangeEvent", systemStateListener)
        (GlobalCallbackRegistrar.getInstance()
            .getRegister("ConfigChangeRegistrar", RunnableRegistrar::class.java) as RunnableRegistrar)
            .unregister("GpsPolicyConfigsChanged", onLocationPolicyChangedListener)
        transmitter = null
    }

    /**
     * Creates the BLE handler lazily and only when the app is not shutting down, location
     * permission is granted (a missing driver gives null, which counts as not granted) and the
     * permission profile enables beacon locations; otherwise returns null, so every caller uses a
     * safe call.
     */
    private fun getBeaconsHandler(): BLE? {
        if (bleHandler == null) {
            if (!LifeCycleShell.isShuttingDown() && context?.let(this::checkGpsPermission) == true && PermissionProfileResolver.beaconLocationsEnabled()) {
                bleHandler = BLE()
            }
        }
        return bleHandler
    }


    /**
     * Wraps a beacons driver: it receives beacon results, ships at most one per beaconsRate
     * seconds together with a barometer reading, and keeps a watchdog that restarts scanning when
     * results stop arriving.
     */
    inner class BLE {

        /**
         * Time of the last shipped beacon batch; starting at 0 makes the first result ship
         * immediately.
         */
        var lastShipped: Long = 0

        /**
         * Job of the last asynchronous beacon transmission, cancelled when a newer one starts so
         * only the latest is in flight.
         */
        var lastJob: kotlinx.coroutines.Job? = null

        /**
         * The driver is started as soon as the handler is constructed, using the outer weak
         * context.
         */
        val driver: BeaconsDriver = BeaconsDriver(this::onBeaconResult).start(context)

        private val watchdog = WatchDogWrapper("BLE_Watchdog")

        var barometer: Barometer? = null

        /**
         * Time of the last beacon result, -1 before any; read by stillGettingReadouts.
         */
        private var lastSampleTs = -1L

        /**
         * Every result updates lastSampleTs, but a batch ships only when more than beaconsRate
         * seconds have passed since the last one; with rate 20, results at 0 s, 15 s and 25 s ship
         * at 0 s and 25 s only.
         */
        private fun onBeaconResult(bleData: BLEData) {

            lastSampleTs = TimeCalc.currMs()

            if (TimeCalc.msSince(lastShipped) > beaconsRate * 1000L) {
                lastShipped = TimeCalc.currMs()

                // The beacon batch is paired with a location of provider BLE carrying the best
                // known coordinates, taken without waiting and ignoring the timestamp threshold;
                // if none is known, the coordinates keep their defaults.
                val location = Location("BLE").apply {
                    getBestLocation(false, 0, true)?.let {
                        longitude = it.longitude
                        latitude = it.latitude
                    }
                }

                lastJob?.cancel()
                lastJob = transmitter?.transmitBleAsync(bleData, barometer?.millibars) { result ->
                    val success = result
                    // On failure, the watchdog is cleared and scanning stops; on success, the BLE
                    // location goes through reportLocation marked as not real.
                    if (!success) {
                        Log.v(LOG_TAG, "BLE Sampling failed, canceling this one")
                        watchdog.clear()
                        driver.stopScan(true)
                    } else {
                        reportLocation(location, LocationPolicyOverrideRules(false, false), false)
                    }
                }
                // Rearms the watchdog at 1.5 times the rate in integer seconds (rate 20 gives 30
                // s, rate 5 gives 7 s); if no newer batch ships first, scanning is stopped and
                // restarted.
                watchdog.clear()
                watchdog.set(beaconsRate * 3 / 2) {
                    Log.d(LOG_TAG, "BLE watchdog executing")
                    driver.stopScan(true)
                    context?.let { startScan(it) }
                }
            }
        }

        /**
         * Forwards scan-result intents delivered by reportReadout to the driver.
         */
        fun onResults(intent: Intent) = driver.onResults(intent)

        fun startScan(context: Context, rate: BeaconsDriver.ScanRate = BeaconsDriver.ScanRate.HIGH): Boolean {
            // Beacons not seen for twice the shipping interval are dropped by the driver.
            driver.configuration = BeaconsDriver.Configuration(removeBeaconAfterSec = beaconsRate * 2)
            // The start watchdog re-runs startScan after twice the rate, never under 60 s: rate 20
            // gives 60 s, rate 45 gives 90 s.
            watchdog.set((beaconsRate * 2).coerceAtLeast(60)) {
                Log.d(LOG_TAG, "BLE startScan watchdog launched")
                startScan(context)
            }
            // Returns the driver's start result; the barometer is started whatever that result is.
            return driver.startScan(context, rate, byUser = true).apply {
                barometer = Barometer.getInstance(context).apply {
                    start()
                }
            }
        }

        /**
         * Clearing the watchdog first keeps it from restarting the scan that is being stopped.
         */
        fun stopScan() {
            watchdog.clear()
            barometer?.stop()
            driver.stopScan(true)
        }

        /**
         * Destroys the watchdog timer, so this handler cannot be reused afterwards.
         */
        fun shutdown() {
            watchdog.clear()
            watchdog.destroy()
            driver.shutdown(context)
        }

        /**
         * Runs on the location coroutine and restarts at the new rate only if a scan was already
         * running; stopScan also clears the watchdog and stops the barometer.
         */
        fun resetBeaconsIfScanning(context: Context, withRate: BeaconsDriver.ScanRate) {
            coroutine.launch {
                val wasScanning = (driver.isScanning).also {
                    stopScan()
                }
                if (wasScanning) startScan(context, withRate)
            }
        }

        /**
         * False when not scanning; otherwise compares the seconds since the last result with 2.5
         * times the rate, capped at 300 s. Rate 20 gives 50 s; rate 200 gives 500, capped to 300.
         */
        fun stillGettingReadouts(): Boolean {
            if (!driver.isScanning) return false
            val sinceLastRead = TimeCalc.secSince(lastSampleTs)
            val threshold = (beaconsRate * 250 / 100).coerceAtMost(300)
            Log.v(LOG_TAG, "Last received beacons $sinceLastRead sec ago, vs $threshold")
            return sinceLastRead < threshold
        }

        /**
         * @return the scan rate it was lowered to
         */
        fun lowerScanRate(): BeaconsDriver.ScanRate {
            // Steps the rate down one level: HIGH to BALANCED to LOW to NONE; already NONE returns
            // at once without restarting anything.
            val newRate = when (driver.scanRate) {
                BeaconsDriver.ScanRate.NONE -> return BeaconsDriver.ScanRate.NONE
                BeaconsDriver.ScanRate.LOW -> BeaconsDriver.ScanRate.NONE
                BeaconsDriver.ScanRate.BALANCED -> BeaconsDriver.ScanRate.LOW
                BeaconsDriver.ScanRate.HIGH -> BeaconsDriver.ScanRate.BALANCED
            }
            // The restart is posted through launchUI and then onto the location coroutine by
            // resetBeaconsIfScanning, so the new rate is returned before it takes effect.
            context?.let { context ->
                launchUI {
                    resetBeaconsIfScanning(context, newRate)
                }
            }
            return newRate
        }
    }

    /**
     * Get the last location we know.
     * if [forceRealLocation] is specified then ignore [fixedLocation] setting and always try to find the best location
     */
    fun getBestLocation(forceRealLocation: Boolean, timeoutMilliseconds: Long, ignoreTimeThreshold: Boolean = false): Location? {
        // Returns null during app shutdown. Otherwise the choice is, in order: the fixed location
        // unless forced or in an incident status, the last readout if under 10 s old, or a
        // computed best candidate.
        if (LifeCycleShell.isShuttingDown()) return null
        // A missing readout or time makes secSince measure from 0, which is never under 10 s, so
        // the computed branch is taken.
        val lastCacheSec = TimeCalc.secSince(lastLocationReadout?.time ?: 0L)
        var best: Location? = if (!forceRealLocation && isFixedLocation()) {
            fixedLocation
        } else if (lastCacheSec < 10) {
            Log.d(LOG_TAG, "Last readout location is $lastCacheSec sec old, taking it for current location")
            lastLocationReadout
        } else {
            val latch = CountDownLatch(1)
            val driver = locationDriver ?: return null
            var adHoc: Location? = null

            // The driver callback may arrive after this method has returned; it still promotes the
            // readout to lastLocationReadout when it is better.
            driver.requestLocation {
                adHoc = it
                if (LocationDriver.isCandidateBetter(lastLocationReadout, adHoc)) {
                    lastLocationReadout = adHoc
                }
                latch.countDown()
            }


            // Waits only for a positive timeout, up to about that many milliseconds, and asserts
            // it is off the main thread; with 0 it continues at once with whatever is cached.
            if (timeoutMilliseconds > 0) {
                assert(!JobManager.isMain())
                latch.await(timeoutMilliseconds - TimeCalc.msSince(TimeCalc.currMs()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            }
            // Candidates older than the timestamp threshold are dropped unless ignoreTimeThreshold
            // is set.
            val timeThreshold = if (ignoreTimeThreshold) 0L else this.timeStampThreshold
            // The four known locations are filtered to real locations at or after the threshold
            // and reduced pairwise with takeBestOf.
            val list = listOf(lastLocationReadout, lastLocationAboutToSend, lastSentLocation, adHoc)
                .filterNotNull()
                .filter { LocationDriver.isRealLocation(it) && it.time >= (timeThreshold ?: 0L) }
            var result: Location? = null
            for (l in list) {
                result = LocationDriver.takeBestOf(result, l)
            }
            // in case it looks too old
            if (result == null || result.ageMs() > LocationIntervals(policy).minIntervalMs) {
                result = LocationDriver.takeBestOf(result, driver.getAdHocLocation(timeThreshold))
                lastLocationReadout = result
            }

            if (result == null) {
                Log.d(LOG_TAG, "Last location w/timeout = $timeoutMilliseconds: null. Providers: ${
                    list.joinToString("\n") { "${it.provider} ${it.time} [${it.latitude},${it.longitude}] ±${it.accuracy.roundToInt()}" }
                } TimeStamp threshold = ${Date(timeThreshold ?: 0L)}")
            } else {
                Log.d(LOG_TAG, "Last location w/timeout = $timeoutMilliseconds: ${result.describeForLog()}")
            }
            result
        }
        // a copy keeps the real readout time, while its own time is moved close to now
        if (best != null && best.isSamePointAs(lastLocationReadout)) {
            best = Location(best)
            best.realTimeStamp = lastLocationReadout?.time ?: -1L
            best.time = TimeCalc.currMs() - 5000
        }
        return best
    }

    /**
     * This is a blocking call for location readout... avoid usage when possible
     */
    fun waitForSingleLocation(timeout: Long): Location? {
        // Blocking readout from all driver sources plus the last readout, reduced with takeBestOf,
        // then passed to reportLocation, which ignores null; any exception is logged and yields
        // null.
        val context = contextRef.get() ?: return null
        return try {
            val location = (locationDriver?.blockingRequestFromSources(context, timeout) ?: emptyList())
                .plus(lastLocationReadout)
                .fold<Location?, Location?>(null) { result, location -> LocationDriver.takeBestOf(result, location) }
            reportLocation(location, LocationPolicyOverrideRules(false, false), false)
            location
        } catch (e: Exception) {
            Log.printStackTrace(e)
            null
        }
    }

    /**
     * @return true whenever we have a fixed location and are not in an incident state.
     */
    fun isFixedLocation() = fixedLocation?.isValid() == true && !inIncidents(SystemState.getWorkStatus())

    /**
     * @param location if `null` the current [fixedLocation] is cleared. Otherwise [location] is set as the new [fixedLocation]
     */
    @Synchronized
    fun setFixedLocation(location: Location?): LocationPolicyManager {
        // The fixed location and its JSON are taken before the passed location's time is moved to
        // now and its accuracy to 100, and beacon scanning stops while the position is fixed.
        if (location != null) {
            Log.d(LOG_TAG, "Applying fixed location from: ${location.provider}")
            setFixedLocation(FixedLocation(location))
            Prefs.write(context, GPS_POLICY_FIXED_LOCATION, FixedLocation.asJsonStr(location))
            location.time = TimeCalc.currMs()
            location.accuracy = 100.0F
            getBeaconsHandler()?.stopScan()
        } else {
            Log.d(LOG_TAG, "Cleaning fixed location")
            // Clearing removes the stored value, raises the timestamp threshold, asks for an
            // immediate readout that bypasses the policy and restarts beacon scanning.
            Prefs.clean(context, GPS_POLICY_FIXED_LOCATION)
            setFixedLocation(null as FixedLocation?)

            // The setter subtracts another minute, so the threshold becomes at least now minus two
            // minutes: with now = 1_000_000_000 it is 999_880_000 unless it was already higher.
            timeStampThreshold = TimeCalc.currMs() - 60_000L

            // Send out a location without waiting for the current policy
            requestSingleLocationReadout(true, alwaysOverride)
            context?.also { context ->
                getBeaconsHandler()?.startScan(context)
            }
        }

        return this
    }

    /**
     * Send the best location available.
     */
    fun sendBestLocation(policyOverrideRules: LocationPolicyOverrideRules, timeoutMs: Long) {
        // The allowance is checked on the caller's thread; the readout and send run off the main
        // thread because getBestLocation may block for timeoutMs.
        if (allowedToSendLocation(policyOverrideRules.isIgnorePolicy)) {
            JobManager.submitOffMain {
                val bestLocation = getBestLocation(false, timeoutMs, policyOverrideRules.ignoreTimeStampThreshold)
                if (bestLocation != null) {
                    reportLocation(bestLocation, policyOverrideRules, true)
                }
                // in case that one is still too old... we issue an async call for next one
                val staleSec = TimeCalc.secSince(max(bestLocation?.time ?: 0L, lastSingleLocationRequest))
                if (staleSec * 1000L > LocationIntervals(policy).minIntervalMs) {
                    requestSingleLocationReadout(true, null)
                }
            }
        }
    }

    /**
     * Send a request for a single-location update to the location driver
     * @param andSend whether to send the location
     */
    fun requestSingleLocationReadout(andSend: Boolean, overrideRules: LocationPolicyOverrideRules? = null) {
        // Nothing happens without a context or when sending is not allowed, unless the override
        // rules ignore the policy.
        context?.applicationContext?.let { applicationContext ->
            if (!allowedToSendLocation(overrideRules?.isIgnorePolicy == true)) {
                Log.d(LOG_TAG, "Silence will fall! Avoiding sending location from silent mode")
                return
            }
            val ageSec = TimeCalc.secSince(lastSingleLocationRequest)
            // Throttles requests so one goes out only when more than one second, as measured by
            // secSince, has passed since the previous one.
            if (ageSec > 1) {
                lastSingleLocationRequest = TimeCalc.currMs()
                // The driver is told not to send when the policy is SILENT, which can only be
                // reached here through overrides that ignore the policy.
                locationDriver?.requestSingleLocation(applicationContext, SINGLE_LOCATION_REQUEST_CODE, andSend && policy?.settingType != LocationPolicyData.SettingType.SILENT)
            } else {
                Log.d(LOG_TAG, "Throttling location requests ${ageSec}sec old")
            }
        }
    }

    /**
     * A null location is not reported.
     *
     * @param location       The newly available location
     */
    fun reportLocation(location: Location?, policyOverrideRules: LocationPolicyOverrideRules, isRealLocation: Boolean) {
        // After shutdown nothing is reported; otherwise the watchdog is rescheduled even for a
        // null location.
        if (!usable.get()) return
        scheduleWatchdog()
        if (location != null) {
            // Timestamps in the future are clamped to now on the caller's Location object itself.
            if (TimeCalc.isFuture(location.time)) {
                val now = TimeCalc.currMs()
                Log.v(LOG_TAG, "Future location: Shifting location time: ${LocationTs.format(location.time)}->${LocationTs.format(now)}")
                location.time = now
            }

            Log.v("LocationPolicyManagerRL", "Reporting candidate ${location.describeForLog()} with policy override $policyOverrideRules. isReal=$isRealLocation")
            /*
             * A dedicated thread is used for readout handling in order to keep handling queued
             * and the readouts ordered once sent to the backend.
             */
            coroutine.launch {
                filterAndSendLocations(location, isRealLocation, "LocationPolicyManagerRL", policyOverrideRules)
            }
        }
    }

    /**
     * Various filters are applied to prevent unnecessary sending and strictly allowing delivery of latest data.
     */
    private fun filterAndSendLocations(incomingLocation: Location, isRealLocation: Boolean, logTag: String, policyOverrideRules: LocationPolicyOverrideRules) {
        // The real-location mark is set first because isRealLocation filters in getBestLocation
        // rely on it.
        LocationDriver.markRealLocation(incomingLocation, isRealLocation)
        var locationToSend: Location? = incomingLocation
        // While a fixed location is in effect, all the filtering below is skipped and the location
        // goes straight to the beacon and send checks.
        if (!isFixedLocation()) {
            locationToSend = diversionCheck(incomingLocation)
            lastLocationReadout = locationToSend
            // When the candidate is no better than the one about to be sent: a send within the
            // minimum interval drops it; a candidate older than the about-to-send one is replaced
            // by it; otherwise the newest of the three known locations by time is used.
            if (!LocationDriver.isCandidateBetter(lastLocationAboutToSend, locationToSend, false)) {
                Log.d(logTag, "Location\n${locationToSend?.describeForLog()} is no better than \n${lastLocationAboutToSend?.describeForLog()}")
                if (TimeCalc.msSince(lastSentLocation?.time ?: 0L) < LocationIntervals(policy).minIntervalMs) {
                    Log.d(logTag, "Skipping that location. Already have a recent one from ${lastLocationAboutToSend.ageStr()} vs ${locationToSend.ageStr()}")
                    return
                } else if ((locationToSend?.time ?: -1L) < (lastLocationAboutToSend?.time ?: -1L)) {
                    Log.d(logTag, "Skipping that location, (replacing it). Its age ${locationToSend.ageStr()} > ${lastLocationAboutToSend.ageStr()}")
                    locationToSend = lastLocationAboutToSend
                } else {
                    // Null entries compare as time 0 in this and the later maxOf, so a null wins
                    // only if all three are null.
                    val latest = maxOf(lastLocationAboutToSend, locationToSend, lastSentLocation, compareBy<Location?> { it?.time ?: 0L })
                    Log.d(logTag, "Skipping that location, Replacing \n${latest?.describeForLog() ?: "null"} with a one from the past: \n${locationToSend?.describeForLog() ?: "null"}")
                    locationToSend = latest
                }
            }

            // Below the timestamp threshold, a fresh readout is requested and the newest known
            // location is used instead, even if that one is also below the threshold.
            if ((locationToSend?.time ?: 0L) < (timeStampThreshold ?: 0L)) {
                Log.d(LOG_TAG, "Skipping that location from ${Date(locationToSend?.time ?: 0L)} < Threshold ${Date((timeStampThreshold ?: 0L))}")
                // Request new location
                requestSingleLocationReadout(true, null)
                // Fall back to the latest known location
                locationToSend = maxOf(lastLocationAboutToSend, locationToSend, lastSentLocation, compareBy<Location?> { it?.time ?: 0L })
            }

            // A null location is never significant, so it is dropped here unless minor changes are
            // forced; a dropped location still reschedules the watchdog.
            if (!policyOverrideRules.isSendMinorChanges && !isSignificantChange(lastLocationAboutToSend, locationToSend)) {
                Log.d(logTag, "Skipping that location (${locationToSend.ageStr()}), Ignoring insignificant change")

                scheduleWatchdog()
                return
            } else {
                lastLocationAboutToSend = locationToSend
            }
        }

        // beacon readouts take precedence while scanning
        if (getBeaconsHandler()?.stillGettingReadouts() == true) {
            return
        }

        // Reached with null only when minor changes are forced or a fixed location skipped the
        // filters.
        if (locationToSend == null) {
            Log.d(logTag, "reportLocation(null), with no older location to save")
            // attempt to schedule a readout request
            requestSingleLocationReadout(true, null)
            return
        }

        // Listeners are told about the location before the send is attempted; with a fixed
        // location active and no override, nothing is sent.
        if (shouldSendRealLocation(policyOverrideRules)) {
            Log.v(logTag, "Informing the world about ${locationToSend.describeForLog()}")
            locationRegistrar.call(locationToSend)
            actuallySendLocation(locationToSend, policyOverrideRules)
        } else {
            Log.v(logTag, "Skipping that location. Fixed location is activated, and user is not en-route/on-scene")
        }
    }

    /**
     * Prefers the last GPS fix over a far-away non-GPS location, when that fix is accurate,
     * recent and newer than the last sent location.
     */
    private fun diversionCheck(incomingLocation: Location?): Location? {
        if (incomingLocation != null) {
            // The cached GPS-provider fix is read under the driver's lock on its cache map.
            val plainGpsLocation = locationDriver?.lastCachedLocations?.let { synchronized(it) { it[android.location.LocationManager.GPS_PROVIDER] } }
            if (plainGpsLocation != null) {
                val lastSent = lastSentLocation ?: incomingLocation
                // All conditions must hold: the incoming fix is not GPS, lies over 5 km from the
                // last sent location, over 100 m from the GPS fix, the GPS fix is under 100 m
                // accurate and newer than the last sent one, and the incoming fix is less than 60
                // s newer than it. Example: a network fix 6 km away with a 20 m accurate GPS fix
                // 30 s older gives the GPS fix. With nothing sent yet, the incoming fix is
                // compared with itself, distance 0, so it is kept.
                val closeEnough = (incomingLocation.provider != "gps"
                        && incomingLocation.distanceTo(lastSent) > 5_000
                        && incomingLocation.distanceTo(plainGpsLocation) > 100
                        && plainGpsLocation.accuracy < 100
                        && lastSent.time < plainGpsLocation.time
                        && incomingLocation.time - plainGpsLocation.time < 60_000L)

                if (closeEnough) {
                    Log.d(LOG_TAG, "Choosing GPS source instead of the location ${plainGpsLocation.describeForLog()}")
                    return plainGpsLocation
                }
            }
        }

        return incomingLocation
    }

    /**
     * An actual transmit attempt.
     */
    private fun actuallySendLocation(locationToSend: Location, policyOverrideRules: LocationPolicyOverrideRules) {
        // The allowance is checked again because the policy may have changed since the readout was
        // queued.
        if (!allowedToSendLocation(policyOverrideRules.isIgnorePolicy)) {
            Log.v(LOG_TAG, "Skipping that location because not allowed to send it")
            return
        }

        // With the setter's one-minute back-off, the threshold becomes max(old, time − 60 s): a
        // location at 1_000_000 with threshold 0 gives 940_000.
        timeStampThreshold = max(timeStampThreshold ?: 0L, locationToSend.time)

        statistics.markLocationSubmittedForSending()

        Log.v(LOG_TAG, "About to send ${locationToSend.describeForLog()}, ${TimeCalc.msSince(statistics.lastSuccessfulSendTime)}ms since last successful send")

        scheduleWatchdog()
        try {
            // When real locations may not be sent, the fixed location's fields are copied into the
            // location being sent.
            if (!shouldSendRealLocation(policyOverrideRules)) {
                locationToSend.set(fixedLocation)
            }

            // A non-empty queue means earlier sends failed, so the new location joins it and the
            // whole queue is flushed in bulk to keep the order.
            if (locationQueue.isEmpty()) {
                sendSingleLocation(locationToSend)
            } else {
                queueLocation(locationToSend)
                sendQueuedLocations()
            }
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
    }

    private fun sendSingleLocation(locationToSend: Location) {
        // Must run off the main thread, since transmitLocationNow throws on it.
        val sendSuccessful = transmitLocationNow(locationToSend)
        statistics.markGpsSent(sendSuccessful, locationToSend)
        // Only a successful send records the sample, notifies listeners and becomes
        // lastSentLocation; a failure is queued for the next bulk flush.
        if (sendSuccessful) {
            PMBit.instance.recordSample(locationToSend)
            locationRegistrar.callOnSending(locationToSend)
            lastSentLocation = locationToSend
        } else {
            Log.v(LOG_TAG, "Failed to send location")
            queueLocation(locationToSend)
        }
    }

    private fun queueLocation(locationToSend: Location) {
        // After adding, the oldest entries are dropped until at most 16 remain.
        locationQueue.add(locationToSend)
        while (locationQueue.size > MAX_QUEUED_LOCATIONS) {
            val polled = locationQueue.poll()
            Log.v(LOG_TAG, "Drained ${polled?.describeForLog()} from the bulk")
        }
    }

    /**
     * Real locations go out when no fixed location is in effect or the override ignores the
     * policy.
     */
    private fun shouldSendRealLocation(policyOverrideRules: LocationPolicyOverrideRules) = !isFixedLocation() || policyOverrideRules.isIgnorePolicy

    /**
     * Null new location gives false, null previous gives true. Otherwise significant when the last
     * submission is at least the minimum interval old or the distance exceeds the policy limit:
     * LOW over 1000 m, BALANCED over 10 m, HIGH over 1 m, other or null accuracy time only.
     * Example: BALANCED, 18 s minimum, submitted 5 s ago, moved 8 m gives false. Errors count as
     * significant; timeDiff is only logged.
     */
    private fun isSignificantChange(lastLocation: Location?, location: Location?): Boolean = if (location == null) false else if (lastLocation == null) true else try {
        val timeDiff = location.time - lastLocation.time
        val distMoved = location.distanceTo(lastLocation)
        val lastSendAge = TimeCalc.msSince(statistics.lastLocationSubmittedForSendingAt)
        val significant = lastSendAge >= LocationIntervals(policy).minIntervalMs || when (policy?.accuracyType) {
            LocationPolicyData.AccuracyType.LOW -> distMoved > 1000
            LocationPolicyData.AccuracyType.BALANCED -> distMoved > 10
            LocationPolicyData.AccuracyType.HIGH -> distMoved > 1
            else -> false
        }
        Log.v(LOG_TAG, "Significance test: $significant submitted ${lastSendAge}ms ago dt=$timeDiff dx=$distMoved - sampleAge=${location.ageMs()}ms")
        significant
    } catch (e: Exception) {
        Log.d(LOG_TAG, "Cannot determine significant location - $e")
        true
    }

    /**
     * @return should next location be sent to server? Use this setting to control whether we should send locations to the server or not
     */
    private fun allowedToSendLocation(disregardLocationPolicy: Boolean): Boolean {
        // False without a context or while communication is blocked. With the policy disregarded,
        // true. Otherwise a null policy or any other type defers to isActiveRoutine, IN_SOS and
        // IN_ESCORT give true, SILENT gives false.
        context?.also {
            if (!IncommunicadoManager.canCommunicateNow(it)) return false
            if (!disregardLocationPolicy) {
                when (policy?.settingType ?: return SystemState.instance.isActiveRoutine()) {
                    LocationPolicyData.SettingType.IN_SOS, LocationPolicyData.SettingType.IN_ESCORT -> {
                    }
                    LocationPolicyData.SettingType.SILENT -> return false
                    else -> return SystemState.instance.isActiveRoutine()
                }
            }
            return true
        }

        return false
    }

    @Synchronized
    private fun applyPolicyToGps(policy: LocationPolicyData.Item?) {
        context?.also { context ->
            if (policy != null && driverLatch.count <= 0) {
                val intervals = LocationIntervals(policy)
                Log.d(LOG_TAG, "Applying policy $policy with intervals $intervals")
                val accuracyType: LocationPolicyData.AccuracyType = policy.accuracyType
                val displacement = displacementThresholdEnumMap[accuracyType] ?: 10
                when (accuracyType) {
                    // NONE unsubscribes from continuous updates; the other types request them with
                    // the policy's minimum and requested intervals, a matching priority and the
                    // displacement from the map, all under one request code.
                    LocationPolicyData.AccuracyType.NONE -> locationDriver?.unsubscribe(context)
                    LocationPolicyData.AccuracyType.BALANCED -> {
                        locationDriver?.requestLocationUpdates(context, intervals.minIntervalMs, intervals.requestedIntervalMs, LocationDriver.Priority.BALANCED, displacement, CONTINUOUS_LOCATION_REQUEST_CODE)
                    }
                    LocationPolicyData.AccuracyType.HIGH -> {
                        locationDriver?.requestLocationUpdates(context, intervals.minIntervalMs, intervals.requestedIntervalMs, LocationDriver.Priority.HIGH_ACCURACY, displacement, CONTINUOUS_LOCATION_REQUEST_CODE)
                    }
                    LocationPolicyData.AccuracyType.LOW -> {
                        locationDriver?.requestLocationUpdates(context, intervals.minIntervalMs, intervals.requestedIntervalMs, LocationDriver.Priority.LOW_POWER, displacement, CONTINUOUS_LOCATION_REQUEST_CODE)
                    }
                }
                PMBit.instance.recordPolicyChange(intervals.minIntervalMs, intervals.requestedIntervalMs, intervals.maxIntervalMs)
                statistics.markPolicyChange()
                // The watchdog runs unless the policy is SILENT or its raw rate lies outside the
                // range noWatchdog accepts.
                if (policy.settingType != LocationPolicyData.SettingType.SILENT && !noWatchdog(policy.rateSec)) scheduleWatchdog()
                else cancelWatchdog(context)
            }
        }
    }

    /**
     * To avoid sending some useless data, we define a minimal interval between updates.
     * Any change within this interval is considered ok to skip.
     */
    private class LocationIntervals(policyItem: LocationPolicyData.Item?) {
        val minIntervalMs: Long
        val requestedIntervalMs: Long
        val maxIntervalMs: Long

        /**
         * A positive rate gives min = max(30 %, 10 s), requested = max(85 %, min + 2 s), max =
         * max(100 %, requested + 2 s). Rate 60 gives 18_000 < 51_000 < 60_000; rate 10 gives
         * 10_000 < 12_000 < 14_000. A missing or non-positive rate gives the fixed values below.
         */
        init {
            val rateSec = policyItem?.rateSec ?: -1.0

            if (rateSec > 0) {
                val fraction = (rateSec * 1000L).toLong()
                minIntervalMs = max(fraction * 30 / 100, MIN_REASONABLE_INTERVAL)
                requestedIntervalMs = max(fraction * 85 / 100, minIntervalMs + 2000L)      // approx 85% of ideal. must be greater than min
                maxIntervalMs = max(fraction, requestedIntervalMs + 2000L)
            } else {
                // without a rate: 10 min / 20 min / 52 weeks
                maxIntervalMs = 31_449_600_000L
                minIntervalMs = 600_000L
                requestedIntervalMs = 1_200_000L
            }
        }

        /**
         * Used in log lines to show the three intervals in order.
         */
        override fun toString() = "$minIntervalMs < $requestedIntervalMs < $maxIntervalMs"
    }


    private inner class OnLocationPolicyChangedListener : Runnable {
        /**
         * Any location policy configuration change reruns the full state-to-policy mapping.
         */
        override fun run() {
            setStateFromSystemState()
        }
    }

    private inner class OnSystemStateChange : SystemStateCallback {
        override fun onStateChanged(source: Any, eventName: String, workStatus: SystemState.WorkStatus, preparednessLevel: SystemState.PreparednessLevel) {
            // Events raised by this manager itself are ignored.
            if (source !== this@LocationPolicyManager) setStateFromSystemState()
        }
    }

    /**
     * Whenever network is up we need to send-out all pending GPS
     */
    private inner class NetworkListener : NetworkConnectivityManager.OnNetworkConnectivityListener {
        override fun networkDown() = Unit

        /**
         * When the network returns, queued locations are flushed in bulk on the location
         * coroutine, unless shut down.
         */
        override fun networkUp() {
            if (!usable.get()) return
            coroutine.launch {
                sendQueuedLocations()
            }
        }
    }

    @Synchronized
    private fun setStateFromSystemState() {
        val systemPrep = SystemState.getPreparednessLevel()
        val systemWorkStatus = SystemState.getWorkStatus()
        // PANIC and IN_ESCORT map directly. Otherwise a communicating device that is not OFFLINE,
        // not STATIC unless in an incident status, and not AWAY maps EN_ROUTE, ON_SCENE and
        // ROUTINE; other statuses leave the policy as it is. Every remaining case goes silent.
        when {
            systemWorkStatus == SystemState.WorkStatus.PANIC -> configure(LocationPolicyData.SettingType.IN_SOS)
            systemWorkStatus == SystemState.WorkStatus.IN_ESCORT -> configure(LocationPolicyData.SettingType.IN_ESCORT)
            IncommunicadoManager.canCommunicateOnRoutine(context) && systemPrep != SystemState.PreparednessLevel.OFFLINE && (systemPrep != SystemState.PreparednessLevel.STATIC || inIncidents(
                    systemWorkStatus)) && systemWorkStatus != SystemState.WorkStatus.AWAY -> when (systemWorkStatus) {
                SystemState.WorkStatus.EN_ROUTE -> configure(LocationPolicyData.SettingType.EN_ROUTE)
                SystemState.WorkStatus.ON_SCENE -> configure(LocationPolicyData.SettingType.ON_SCENE)
                SystemState.WorkStatus.ROUTINE -> configure(resolveRoutineBehaviour())
                else -> {
                }
            }
            else -> {
                // On a real switch into SILENT, the stored fixed location is sent once; prevMode
                // is recorded as SILENT even when configure returned false for an invalid
                // configuration.
                if (configure(LocationPolicyData.SettingType.SILENT)) {
                    applyLastFixedLocation()
                }
                prevMode = LocationPolicyData.SettingType.SILENT
            }
        }
    }


    private fun applyLastFixedLocation() {
        // The fixed location is sent on the location coroutine with overrides, bypassing the
        // filters of filterAndSendLocations.
        if (!usable.get()) return
        fixedLocation?.also { fixedLocation ->
            coroutine.launch {
                actuallySendLocation(fixedLocation, alwaysOverride)
            }
        }
    }

    private fun configure(mode: LocationPolicyData.SettingType): Boolean {
        // An invalid configuration returns false without touching policy, prevMode or beacon
        // scanning.
        val config = ConfigurationStore.instance.getLocationPolicy().run { if (isValid) this else null }
        if (config != null) {
            // The BEACONS_RATE rate is truncated to whole seconds with a floor of 5: 7.9 gives 7,
            // 2 gives 5.
            beaconsRate = config.getLocationPolicy(LocationPolicyData.SettingType.BEACONS_RATE).rateSec.toInt().coerceAtLeast(5)
            val modeChanged = prevMode != mode
            policy = config.getLocationPolicy(mode)
            // A missing IN_ESCORT policy falls back to the IN_SOS policy, and any other missing
            // one to the silent policy.
            if (mode == LocationPolicyData.SettingType.IN_ESCORT && policy == null) {
                Log.v(LOG_TAG, "No policy found for $mode. Using EN_ROUTE instead")
                policy = config.getLocationPolicy(LocationPolicyData.SettingType.IN_SOS)
            }
            if (policy == null) {
                Log.w(LOG_TAG, "No policy was found for ${mode.name}. GPS Policy config: $config")
                policy = LocationPolicyData.silentPolicy
            }
            applyPolicyToGps(policy)

            // On a mode change, beacon scanning stops for SILENT and INVALID and starts for every
            // other mode.
            if (mode != prevMode) {
                // Turn on/off beacon scanning whenever state changes to/from silence state
                if (mode == LocationPolicyData.SettingType.SILENT || mode == LocationPolicyData.SettingType.INVALID) getBeaconsHandler()?.stopScan()
                else context?.also { getBeaconsHandler()?.startScan(it) }
            }
            // when leaving silent mode, request a location right away
            if (prevMode == LocationPolicyData.SettingType.SILENT && mode != LocationPolicyData.SettingType.SILENT) {
                // Leaving SILENT asks for an immediate readout and raises the threshold to at
                // least now minus two minutes after the setter's back-off: with now = 10_000_000
                // it becomes 9_880_000.
                requestSingleLocationReadout(true, alwaysOverride)
                timeStampThreshold = max(timeStampThreshold ?: 0L, TimeCalc.currMs() - 60_000L)
            }
            prevMode = mode
            // The return reports whether the mode differed from the previous call.
            return modeChanged
        }
        return false
    }

    /**
     * True for EN_ROUTE, PANIC, IN_ESCORT and ON_SCENE.
     */
    private fun inIncidents(workStatus: SystemState.WorkStatus) = inIncidentStatuses.contains(workStatus)

    private fun resolveRoutineBehaviour(): LocationPolicyData.SettingType {
        // Throws if the weak context has been cleared.
        val context = this.context!!
        if (!IncommunicadoManager.canCommunicateOnRoutine(context)) {
            return LocationPolicyData.SettingType.SILENT
        }
        // SOS or reporter profiles get ROUTINE_REPORTER only with active rescue permission and
        // SILENT without it; every other profile gets ROUTINE_RESPONDER.
        return PermissionProfileResolver().let {
            if (it.isSosOrReporterConfiguration()) {
                if (it.isActiveRescuePermission()) LocationPolicyData.SettingType.ROUTINE_REPORTER
                else LocationPolicyData.SettingType.SILENT
            } else {
                LocationPolicyData.SettingType.ROUTINE_RESPONDER
            }
        }
    }


    /**
     * Issue a request to check for missing/broken component of the Location-Provider.
     *
     * @return a list of problematic items/ an empty list if all is well.
     */
    fun checkAndRepairTheDriver(activityForResolution: Activity): List<LocationCommonTypes.LocationIssue> {
        val out = ArrayList<LocationCommonTypes.LocationIssue>()
        // The driver reports at most one issue; a null result or a missing driver gives an empty
        // list.
        locationDriver?.also { out.add(it.check(activityForResolution) ?: return@also) }
        return out
    }

    /**
     * Register a Location callback for getting readouts when these occur and get notified about sending attempt for any location.
     */
    fun register(listener: OnLocationListener) = locationRegistrar.register(listener)

    fun unregister(listener: OnLocationListener) = locationRegistrar.unregister(listener)

    /**
     * Null when there is no location driver.
     */
    fun checkGpsPermission(context: Context): Boolean? = locationDriver?.checkLocationPermission(context)

    fun reportReadout(intent: Intent) {

        // Opens a counting window on the first intent after a reset and counts every intent in it.
        if (beaconRateTs < 0) {
            beaconRateTs = TimeCalc.now; beaconRateCount = 0
        }
        beaconRateCount++

        reportReadoutJob?.cancel()
        // A newer intent cancels the previous handling job if it has not finished yet, so bursts
        // are processed mostly for the latest intent.
        reportReadoutJob = coroutine.launch {
            getBeaconsHandler()?.onResults(intent)
        }

        // After more than 1 s, the rate is count × 1000 / elapsed ms and the window resets; 250
        // intents in 2000 ms give 125 per second, above 100, so the scan rate is lowered one step.
        TimeCalc.msSince(beaconRateTs).apply {
            if (this > 1000L) {
                val rate = beaconRateCount * 1000L / this
                beaconRateTs = -1L
                if (rate > 100) {
                    getBeaconsHandler()?.lowerScanRate().let { newRate ->
                        Log.v(LOG_TAG, "Beacons rate is $rate/sec - Lowering to $newRate")
                    }
                }
            }
        }
    }

    /**
     * Handling job for the latest beacon intent, cancelled by the next one.
     */
    private var reportReadoutJob: kotlinx.coroutines.Job? = null

    /**
     * Queued on the location coroutine, so it runs in order with readout handling.
     */
    fun resetBeaconsIfScanning(context: Context, rate: BeaconsDriver.ScanRate) {
        coroutine.launch {
            getBeaconsHandler()?.resetBeaconsIfScanning(context, rate)
        }
    }

    /**
     * Beacon intents counted in the current rate window; reset together with beaconRateTs.
     */
    private var beaconRateCount = 0L

    /**
     * True when the interval is below 10 seconds or above a week
     */
    private fun noWatchdog(maxIntervalSec: Double): Boolean {
        // The rate is truncated to whole seconds first. True below 10_000 ms or above 604_800_000
        // ms: 5.0 gives true, 60.0 gives false, and the 52-week default of a missing rate gives
        // true.
        val maxMs = maxIntervalSec.toLong() * 1000
        return MIN_REASONABLE_INTERVAL > maxMs || 7 * 24 * 60 * 60 * 1000 < maxMs
    }

    @Synchronized
    private fun scheduleWatchdog() {
        context?.also { context ->
            if (Prefs.read(context, "DISABLE_LOCATION_WD", false)) {
                return
            }
            val intervals = LocationIntervals(policy)
            Log.d(LOG_TAG, "Scheduling watchdog. Policy is $policy with intervals $intervals")

            // The stale interval is the policy's maximum interval; without a rate it is 52 weeks,
            // which noWatchdog rejects.
            val staleInterval = intervals.maxIntervalMs
            val maxIntervalSec = staleInterval / 1000
            if (noWatchdog(maxIntervalSec.toDouble())) {
                Log.d(LOG_TAG, "No watchdog is required, requested interval is $maxIntervalSec")
                return
            }
            val previousReport = lastLocationAboutToSend?.time ?: 0L
            // Fires when the last about-to-send location becomes stale, clamped to the full
            // interval when below 10 s or above it. With 60 s: 20 s ago gives 40 s; 55 s ago gives
            // 5 s, raised to 60 s; none sent gives a large negative value, also 60 s.
            var nextInterval = TimeCalc.msTo(previousReport + staleInterval)
            if (MIN_REASONABLE_INTERVAL > nextInterval || staleInterval < nextInterval) {
                // out of range: fall back to the max interval
                nextInterval = staleInterval
            }

            printHours("SCHEDULE WD", previousReport, staleInterval, nextInterval)

            // A new id invalidates every earlier backup task before the new triggers are set.
            val requestId = watchdogRequestId.incrementAndGet()
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = getPendingIntentForAlarm(context, GPS_WATCHDOG_CODE1, "AlarmManager", requestId)
            scheduleVoidTime = TimeCalc.currMs() + nextInterval
            // Primary trigger: an exact wake-up alarm allowed during idle, at the time also kept
            // in scheduleVoidTime.
            AlarmManagerCompat.setAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, scheduleVoidTime, pendingIntent)
            Log.v(LOG_TAG, "Scheduling GPS watchdog for $nextInterval")
            try {
                // Backup trigger: an in-process task that fires the same PendingIntent only if no
                // later schedule or cancel changed the id.
                val task = object : TimerTask() {
                    override fun run() {
                        if (requestId == watchdogRequestId.get()) {
                            pendingIntent.send()
                        }
                    }
                }
                // The previous backup task is cancelled so only one is pending.
                pendingWDJob.getAndSet(task)?.cancel()
                watchdogTimer.schedule(task, nextInterval)
            } catch (e: Exception) {
            }

            // Third trigger: a dispatcher job with its own request code and a window from 1.1 to 3
            // times the interval in whole seconds; 60 s gives 66 to 180 s.
            val pendingIntentForAlarm1 = getPendingIntentForAlarm(context, GPS_WATCHDOG_CODE2, "FireBase", requestId)
            // The previous job with the same tag is cancelled before scheduling again.
            if (firebaseJob != null) {
                firebaseJobWrapper.cancelJob(GPS_POLICY_MANAGER_JOB)
            }
            firebaseJob = firebaseJobWrapper.schedule(
                    GPS_POLICY_MANAGER_JOB,
                    pendingIntentForAlarm1, Trigger.executionWindow((nextInterval / 1000).toInt() * 11 / 10, (nextInterval / 1000).toInt() * 30 / 10)
            )
        }
    }

    @Synchronized
    private fun cancelWatchdog(context: Context) {
        Log.v(LOG_TAG, "Cancelling the GPS watchdog")
        // Cancels all three triggers; bumping the id makes any backup task that still runs skip
        // its intent.
        firebaseJobWrapper.cancelJob(GPS_POLICY_MANAGER_JOB)
        pendingWDJob.getAndSet(null)?.cancel()
        watchdogRequestId.incrementAndGet()
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(getPendingIntentForAlarm(context, GPS_WATCHDOG_CODE1, "AlarmManager", watchdogRequestId.get()))
        scheduleVoidTime = -1
        firebaseJob = null
    }


    /**
     * Broadcast to the watchdog receiver with the request id and an optional tag;
     * FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same code, so the
     * latest id is delivered. The alarm and the job use two distinct codes and so separate
     * PendingIntents.
     */
    private fun getPendingIntentForAlarm(context: Context, pendingIntentCode: Int, tag: String? = null, requestId: Int): PendingIntent = PendingIntent.getBroadcast(context, pendingIntentCode,
            Intent(context, LocationWatchdogBroadcastReceiver::class.java).apply {
                action = "ae.mivovio.staysafe.stayathome.GPS_TRIGGER_READOUT_ACTION"
                putExtra(GPS_WATCHDOG_LAMPORT_ID, requestId)
                tag?.also { putExtra("tag", it) }
            }, PendingIntent.FLAG_UPDATE_CURRENT)


    private class UseSocketResolver {

        companion object {
            /**
             * Status codes treated as unrecoverable.
             */
            private val fatalErrors = setOf(400, 401, 403, 404, 405, 406)
        }

        // Once set by an SSL handshake failure or a fatal code, it stays set; reset leaves it
        // unchanged.
        var unrecoverable = false

        var lastSendingAttempt: Long = -1

        private var lastRetcode: TransactionRetcode<LocationTransmitter.GPSResponse>? = null

        // A null retcode leaves unrecoverable as it was.
        fun reportLastRetcode(retcode: TransactionRetcode<LocationTransmitter.GPSResponse>?) {
            unrecoverable = unrecoverable || retcode?.exception is SSLHandshakeException || fatalErrors.contains(retcode?.errorCode)
            lastRetcode = retcode
        }

        // True only while no fatal error was seen and the last attempt was under 3 minutes ago.
        fun shouldUseSocket() = !unrecoverable && TimeCalc.msSince(lastSendingAttempt) < 180_000L

        fun reset() {
            lastSendingAttempt = -1
            lastRetcode = null
        }

    }

    private fun transmitLocationNow(location: Location): Boolean {
        // Throws when called on the main thread, so callers must be on the location coroutine or
        // another background thread.
        if (JobManager.isMain()) {
            Log.wtf(LOG_TAG, "Networking from main")
            throw RuntimeException("ThouShaltNotCallNetworkingFromMain")
        }
        // Returns false once shutdown has cleared the transmitter; otherwise records the attempt
        // time and returns whether the HTTP send succeeded.
        return transmitter?.run {
            sendingBusy.incrementAndGet()
            Log.v(LOG_TAG, "Sending last location (${location.describeForLog()}) to the server")
            useSocketResolver.lastSendingAttempt = TimeCalc.currMs()

            Log.d(LOG_TAG, "Sending failed, falling back to HTTP")

            val wentWell: Boolean = httpSend(location).isSuccess

            if (wentWell) {
                Log.d(LOG_TAG, "Sending succeeded")
            }

            Log.v(LOG_TAG, "Final location send result: Success = $wentWell")

            sendingBusy.decrementAndGet()

            wentWell
        } ?: false
    }

    /**
     * An actual transmit attempt.
     */
    private fun transmitLocationBulk(locations: Collection<Location>?): Boolean = context?.let { context ->
        if (locations?.isEmpty() == false) {
            // A fresh transmitter is built from the current context for each bulk send.
            LocationTransmitter(context).run {

                // Sorted by time, each location is kept only if isCandidateBetter than the last
                // one kept, so the bulk request carries an ordered series of improving fixes.
                val filteredForSending = locations
                    .sortedBy { it.time }
                    .fold(mutableListOf<Location>()) { acc, location ->
                        if (LocationDriver.isCandidateBetter(acc.lastOrNull(), location)) {
                            acc.apply { add(location) }
                        } else acc
                    }

                val response = httpSendBulk(filteredForSending)
                val wentWell = response.isSuccess

                Log.d(LOG_TAG, "Sending ${if (wentWell) "succeeded" else "failed"}")

                // On success, PMBit records the whole unfiltered collection and listeners hear
                // about its newest location by time.
                if (wentWell) {
                    PMBit.instance.recordBulk(locations)
                    locations.maxBy { it.time }?.also {
                        locationRegistrar.callOnSending(it)
                    }
                }

                Log.v(LOG_TAG, "Final location send result: Success = $wentWell")


                wentWell
            }
        } else {
            Log.d(LOG_TAG, "No locations accumulated for sending yet")
            false
        }
    } ?: false

    fun sendQueuedLocations() {
        // The newest entry by insertion order is taken before sending; on success it is marked as
        // sent and the queue is cleared, while a failure leaves everything for the next flush.
        val latest = locationQueue.lastOrNull()
        if (transmitLocationBulk(locationQueue)) {
            latest?.also {
                statistics.markGpsSent(true, it)
            }
            locationQueue.clear()
        }
    }

    private fun printHours(header: String, vararg times: Long) {
        // Each value is formatted as a time of day in the default locale.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val result = "$header: ${times.joinToString(" -> ") { sdf.format(Date(it)) }}"
        Log.d(LOG_TAG, result)
    }

    /**
     * A single named timer; [set] schedules a callback in the given number of seconds.
     */
    private class WatchDogWrapper(name: String) {
        /**
         * Each wrapper owns its own named timer.
         */
        private val timer = SafeTimer(name)

        /**
         * Converts seconds to ms; does not cancel earlier tasks, which is left to clear.
         */
        fun set(inSec: Int, f: () -> Unit) {
            timer.schedule(f, inSec * 1000L)
        }

        fun clear() = timer.cancelTasks()

        fun destroy() = timer.stop()
    }


    companion object {
        /**
         * Distinct request codes for single and continuous driver requests, derived with
         * CharMath.binHash.
         */
        private val SINGLE_LOCATION_REQUEST_CODE = CharMath.binHash("1LOC")
        private val CONTINUOUS_LOCATION_REQUEST_CODE = CharMath.binHash("CLOC")

        /**
         * Preferences key holding the fixed location as JSON.
         */
        private const val GPS_POLICY_FIXED_LOCATION = "GpsPolicyFixedLocation"
        /**
         * Intent extra key carrying the watchdog request id.
         */
        private const val GPS_WATCHDOG_LAMPORT_ID = "RequestLamportId"

        private const val GPS_POLICY_MANAGER_JOB = "GpsPolicyManagerJob"

        /**
         * Upper bound on locations kept for bulk sending.
         */
        private const val MAX_QUEUED_LOCATIONS = 16

        private const val LOG_TAG = "LocationPolicyManager"

        private const val GPS_WATCHDOG_TIMER_NAME = "WatchdogBackupTimer"

        /**
         * PendingIntent request code for the alarm and backup timer trigger.
         */
        private const val GPS_WATCHDOG_CODE1 = 0xf0f0

        /**
         * PendingIntent request code for the dispatcher job trigger.
         */
        private const val GPS_WATCHDOG_CODE2 = 0xf0f1

        /**
         * 10 s floor used for the minimum interval, the watchdog range and clamp, and as the
         * timeout of the first send once the driver is ready.
         */
        private const val MIN_REASONABLE_INTERVAL = 10_000L

        /**
         * Work statuses considered part of an incident
         */
        private val inIncidentStatuses: Set<SystemState.WorkStatus> by lazy {
            // Created on first use and shared by all instances.
            createInIncidentStatuses()
        }

        private fun createInIncidentStatuses() = setOf(
            SystemState.WorkStatus.EN_ROUTE,
            SystemState.WorkStatus.PANIC,
            SystemState.WorkStatus.IN_ESCORT,
            SystemState.WorkStatus.ON_SCENE
        )
    }

    inner class OrgConfigListener : Runnable {
        /**
         * On an organization configuration update, a running scan restarts at HIGH while beacon
         * locations stay enabled; otherwise an existing handler stops scanning, since
         * getBeaconsHandler creates none when they are disabled.
         */
        override fun run() {
            (context)?.let { context ->
                if (PermissionProfileResolver.beaconLocationsEnabled()) getBeaconsHandler()?.resetBeaconsIfScanning(context, BeaconsDriver.ScanRate.HIGH) else getBeaconsHandler()?.stopScan()
            }
        }
    }
}
