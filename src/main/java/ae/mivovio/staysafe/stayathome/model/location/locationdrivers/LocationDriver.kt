/*
 * Wraps Android location access behind a driver that, once start-up prerequisites are met, reads
 * fixes either through the fused provider client or through raw GPS via LocationManager. The
 * constructor registers for permission, configuration and Google API events, and each event
 * signals InitManager. InitManager's watches choose the source strategy, and its ready queues then
 * create the location client and run any deferred requests. Callers get fixes in three ways: a
 * one-shot callback, a blocking collection with a timeout, or PendingIntents to ShellService whose
 * request codes are recorded so unsubscribe can remove them later. Companion helpers rank two
 * fixes by age, accuracy and a real-location flag.
 */
package ae.mivovio.staysafe.stayathome.model.location.locationdrivers

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.google_api_client.GoogleApiClientManager
import ae.mivovio.staysafe.stayathome.model.location.LocationCommonTypes
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

/**
 * Readiness and recorded request ids live in InitManager and the companion object, so every
 * LocationDriver instance shares them.
 */
class LocationDriver(context: Context) {
    /**
     * Held weakly so the driver does not keep the Context alive; the context getter then yields
     * null, and methods that read it return null or skip their work.
     */
    private val contextRef: WeakReference<Context>
    /**
     * Set by check and read by suggestErrorResolution when a Google API connection fails later;
     * until check runs it is empty, so earlier failures start no resolution.
     */
    private var activityContextForResolutionRef = WeakReference<Activity>(null)
    /**
     * Assigned only from the internal ready queue; it is null before readiness and after shutdown,
     * and every call made through it is skipped while null.
     */
    internal var locationClient: LocationProviderClient? = null
    internal var locationRequest: LocationRequest? = null
    private val listener = ConnectionCallbacksListener()
    /**
     * Null until the Google listener reports; onConnected stores a synthetic SUCCESS and
     * onConnectionFailed stores the failure, which check then inspects.
     */
    private var lastConnectionResult: ConnectionResult? = null
    /**
     * Lazy so the same listener object is registered in the constructor and unregistered in
     * shutdown. A grant marks PERMISSION done; a denial leaves it pending, so readiness does not
     * arrive without the permission.
     */
    private val permissionListener by lazy {
        object : PermissionManager.Listener {
            override fun granted(permission: PermissionManager.Permission) {
                InitManager.signalPrerequisiteCompleted(InitManager.AllPrerequisitesForReady.PERMISSION)
            }

            override fun denied(permission: PermissionManager.Permission) {}
        }
    }
    /**
     * Stays NONE until the strategy watch fires; while NONE, getLastGpsLocation, getAdHocLocation
     * and requestSingleLocation return nothing, and blockingRequestFromSources asks no provider.
     * Every change is logged.
     */
    private var locationSourceStrategy by Delegates.observable(LocationSourceStrategy.NONE) { _, oldValue, newValue ->
        Log.v(LOG_TAG, "Location source strategy $oldValue -> $newValue")
    }

    /**
     * Last fix per provider name, filled by blockingRequestFromSources; every access locks the map
     * because fixes arrive on the main looper while readers may be on other threads.
     */
    internal val lastCachedLocations = HashMap<String, Location>()

    private val context: Context?
        get() = contextRef.get()

    init {
        contextRef = WeakReference(context)
        // Re-adds all three prerequisites, because InitManager is a shared object and shutting
        // down an earlier driver does not restore them.
        InitManager.init()
        // Fires once PERMISSION and ORG_CONFIGS are both done. It must fire before GOOGLE_APIS
        // completes, so that the client created on readiness sees ANY rather than NONE.
        InitManager.addConstraintsWatch(
            setOf(
                InitManager.AllPrerequisitesForReady.PERMISSION,
                InitManager.AllPrerequisitesForReady.ORG_CONFIGS
            )
        ) {
            onTimeToSetStrategy()
        }
        GoogleApiClientManager.getInstance(context).retain().register(listener)
        PermissionManager.getInstance()
            .register(context, PermissionManager.Permission.LOCATION, permissionListener)
        // Queued as internal so the client exists before any external whenReady callback runs,
        // since internal actions are processed first.
        InitManager.whenReadyInternal(true) {
            locationClient = this.context?.let { createLocationClient(it, locationSourceStrategy) }
        }
        val handlerForGoogleTag: () -> Unit = {
            InitManager.signalPrerequisiteCompleted(InitManager.AllPrerequisitesForReady.ORG_CONFIGS)
        }
        ConfigurationStore.getInstance().registrar.register(
            "OrgConfigUpdatedEvent"
        ) {
            InitManager.signalPrerequisiteCompleted(InitManager.AllPrerequisitesForReady.ORG_CONFIGS)
        }
        // Called at once, so ORG_CONFIGS counts as done during construction; later config events
        // signal it again, and those signals are ignored once it has been removed.
        handlerForGoogleTag()
    }

    /**
     * Sets the strategy, then waits for the Google API client before marking GOOGLE_APIS. That is
     * the last prerequisite, so its signal releases both ready queues.
     */
    private fun onTimeToSetStrategy() {
        locationSourceStrategy =
            LocationSourceStrategy.ANY
        GoogleApiClientManager.whenReady { _ ->
            InitManager.signalPrerequisiteCompleted(InitManager.AllPrerequisitesForReady.GOOGLE_APIS)
        }
    }

    /**
     * Answers through the current client. If no client exists yet, onDone is never called;
     * exceptions thrown synchronously by the request report null instead.
     */
    fun requestLocation(onDone: (Location?) -> Unit) {
        val locationCallback = { location: Location? -> onDone(location) }
        try {
            locationClient?.requestLocation { location -> locationCallback(location) }
        } catch (e: SecurityException) {
            Log.w(LOG_TAG, "Requested last location but there was no permission for that")
            locationCallback.invoke(null)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Request for location yields " + e)
            locationCallback.invoke(null)
        }
    }

    /**
     * Returns the cached GPS fix only when the context is alive, all prerequisites are done and a
     * strategy is set; a SecurityException gives null.
     */
    fun getLastGpsLocation(): Location? =
        context?.takeIf { InitManager.isDone() }?.takeIf { locationSourceStrategy != LocationSourceStrategy.NONE }
            ?.let {
                try {
                    (it.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(
                        LocationManager.GPS_PROVIDER
                    )
                } catch (e: SecurityException) {
                    null
                }
            }


    /**
     * Picks the best last-known fix across providers without asking for new ones. It needs fine
     * location permission and a non-NONE strategy, and returns null when the context has been
     * collected. eliminateAnythingBefore is compared with Location.time in epoch milliseconds, and
     * null acts as 0.
     */
    internal fun getAdHocLocation(eliminateAnythingBefore: Long? = 0): Location? {
        context?.let {
            if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return null
            val locationManager: LocationManager =
                it.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val providers = when (locationSourceStrategy) {
                LocationSourceStrategy.ANY -> locationManager.allProviders
                LocationSourceStrategy.ONLY_PURE_GPS -> listOf(LocationManager.GPS_PROVIDER)
                else -> return null
            }

            // The fold starts from null and isCandidateBetter returns true for a null previous, so
            // the first fix is always taken. Later fixes replace it only when judged better, with
            // older candidates allowed.
            return providers.asSequence()
                .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
                .filter { location -> location.time >= (eliminateAnythingBefore ?: 0L) }
                .fold(null as Location?) { prevLocation, checkedLocation ->
                    when (isCandidateBetter(prevLocation, checkedLocation, true)) {
                        true -> checkedLocation
                        false -> prevLocation
                    }
                }.also { result ->
                    if (result != null) {
                        Log.d(
                            LOG_TAG,
                            "Ad hoc selection - choosing location from ${result.provider}"
                        )
                    } else {
                        Log.d(LOG_TAG, "Ad hoc selection - unable to find location")
                    }
                }
        }
        return null
    }

    /**
     * Queued as external, so it runs after the internal client creation, or immediately if
     * readiness has already arrived; returns this for chaining.
     */
    fun whenReady(callback: () -> Unit): LocationDriver {
        InitManager.whenReadyInternal(false, callback)
        return this
    }

    /**
     * Does nothing while the strategy is NONE. Otherwise a background job asks for one
     * high-accuracy fix for ShellService. With andSend it uses a recorded request id; without it,
     * it uses the silent intent, which is not added to requestIdsSoFar, so unsubscribe never
     * removes it.
     */
    fun requestSingleLocation(context: Context, requestId: Int, andSend: Boolean) {
        if (locationSourceStrategy == LocationSourceStrategy.NONE) {
            return
        } else JobManager.submit(Runnable {
            val pendingIntent =
                if (andSend) generatePendingIntent(context, requestId)
                else generateSilentLocationPendingIntent(context)
            try {
                locationClient?.requestLocationUpdates(
                    LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setNumUpdates(1),
                    pendingIntent
                )
            } catch (e: SecurityException) {
                Log.w(LOG_TAG, "Requested single location but there was no permission for that")
            }
        })
    }

    /**
     * Blocks the caller for up to timeout milliseconds to gather one fix per enabled provider,
     * reusing cached fixes under 20 s old. Example: with ANY, gps and network enabled and a
     * network fix cached 5 s ago, only gps is asked and the latch counts 1. It returns every
     * cached entry, including stale ones and entries from earlier calls.
     */
    fun blockingRequestFromSources(context: Context, timeout: Long): List<Location> {
        val timePassedStopwatch = Stopwatch()

        val resultsFromSources = ConcurrentHashMap<String, Location>()

        val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // eliminate too old guesses
        val reuseFreshEnough =
            synchronized(lastCachedLocations) {
                // TimeCalc.secSince gives whole seconds, so a fix 19 s old is reused and one 20 s
                // old is requested again.
                lastCachedLocations
                    .filter { TimeCalc.secSince(it.value.time) < 20 }
                    .toList()
            }
        reuseFreshEnough.forEach { resultsFromSources[it.first] = it.second }
        val beingReused = reuseFreshEnough.mapNotNull { it.second.provider }
        val providers = when (locationSourceStrategy) {
            LocationSourceStrategy.ANY -> locManager.allProviders
            LocationSourceStrategy.ONLY_PURE_GPS -> listOf(LocationManager.GPS_PROVIDER)
            LocationSourceStrategy.NONE -> listOf()
        }.filter {
            locManager.isProviderEnabled(it) && locManager.allProviders.contains(it)
                    && !beingReused.contains(it)
        }
        // One count per requested provider; when nothing needs requesting the latch is null, so
        // the wait below is skipped.
        val barrier = if (providers.isNotEmpty()) CountDownLatch(providers.size) else null
        providers.forEach providerForeach@{ provider ->
            try {
                locManager.requestSingleUpdate(
                    provider,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Updates the shared cache and the per-call map, stops further updates
                            // for this listener and counts down exactly once per provider.
                            synchronized(lastCachedLocations) { lastCachedLocations[provider] = location }
                            resultsFromSources[provider] = location
                            locManager.removeUpdates(this)
                            barrier?.countDown()
                        }

                        override fun onStatusChanged(name: String?, status: Int, extras: Bundle?) {}

                        override fun onProviderEnabled(name: String) {}

                        override fun onProviderDisabled(name: String) {}
                    },
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // A provider refused for lack of permission still counts down, so the wait does
                // not run to the full timeout on its account.
                barrier?.countDown()
            }
        }
        try {
            // Returns when every provider has answered or the timeout passes; a timeout or an
            // interruption simply continues with what has arrived.
            barrier?.await(timeout, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // ignore;
        }

        Log.v(
            LOG_TAG,
            "Locations received from ${resultsFromSources.keys.joinToString(",")} after ${timePassedStopwatch.elapsed()}/$timeout"
        )

        // Copies the values under the lock, so callers get a snapshot that later fixes do not
        // change.
        return synchronized(lastCachedLocations) { lastCachedLocations.values.toList() }
    }

    /**
     * Deferred to the internal ready queue, then subscribes the client with fixes sent to
     * ShellService under requestId, which generatePendingIntent records for unsubscribe. Intervals
     * are in milliseconds and displacement in metres. Returns this at once, before the
     * subscription exists.
     */
    fun requestLocationUpdates(
        context: Context, minInterval: Long, requestedInterval: Long,
        priorityLevel: Priority,
        minDisplacement: Int, requestId: Int
    )
            : LocationDriver {
        InitManager.whenReadyInternal(true) {
            val request = LocationRequest.create()
                .setInterval(requestedInterval)
                .setFastestInterval(minInterval)
                .setPriority(priorityLevel.locationRequestLevel)
                .setSmallestDisplacement(minDisplacement.toFloat())
            locationRequest = request
            try {
                locationClient?.requestLocationUpdates(request, generatePendingIntent(context, requestId))
            } catch (e: SecurityException) {
                Log.w(LOG_TAG, "Requested location updates but there was no permission for that")
            }
        }
        return this
    }

    /**
     * Acts only with a non-null context and a connected Google API client; otherwise recorded ids
     * are kept for a later call. It drains requestIdsSoFar in ascending order and rebuilds each
     * PendingIntent with the same code and action so it matches the registered one. Each one is
     * removed from the client and from LocationManager, and a failure for one id is logged while
     * the loop goes on.
     */
    fun unsubscribe(context: Context?): LocationDriver {
        if (context != null && GoogleApiClientManager.isConnected()) {
            while (true) {
                val thisRequestId = requestIdsSoFar.pollFirst() ?: break
                try {
                    val pendingIntent = generatePendingIntentInternal(context, thisRequestId)
                    locationClient?.removeLocationUpdates(pendingIntent)
                    (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
                        allProviders.forEach {
                            try {
                                removeUpdates(pendingIntent)
                            } catch (e: Exception) {
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Log.w(
                        LOG_TAG,
                        "Failed to unregister Location Request #$thisRequestId because $t"
                    )
                }
            }
        }
        return this
    }

    /**
     * unsubscribe must run before locationClient is cleared, because it removes updates through
     * that client. InitManager.shutdown drops queued actions and watches but leaves the
     * prerequisite set untouched.
     */
    fun shutdown(context: Context) {
        InitManager.shutdown()
        unsubscribe(context)
        PermissionManager.getInstance().unregister(permissionListener)
        locationClient = null
        GoogleApiClientManager.getInstance(context).disconnect()
    }

    /**
     * Checks fine location only; coarse permission alone returns false.
     */
    fun checkLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns null only when the last connection result is a success, and also remembers the
     * activity for later failures. A resolvable result with a non-null activity yields an issue
     * whose action starts the resolution and reports whether the intent was sent. Any other case,
     * including no result yet, yields a cannot-be-diagnosed issue whose action returns false.
     */
    fun check(activityForResolution: Activity?): LocationCommonTypes.LocationServicesIssue? {
        data class Remedy(val description: String, val resolutionAction: () -> Boolean)

        val diagnosis = { result: ConnectionResult? -> "Connection result $result" }
        activityContextForResolutionRef = WeakReference(activityForResolution)

        lastConnectionResult?.takeIf { it.isSuccess }?.let {
            Log.v(LOG_TAG, "Repair location: Location check - Okay")
            return null
        }
        return (lastConnectionResult?.takeIf { it.hasResolution() }?.takeIf { activityForResolution != null }
            ?.let {
                try {
                    Remedy("Suggested resolution") {
                        try {
                            it.startResolutionForResult(activityForResolution!!, 61893)
                            true
                        } catch (e: IntentSender.SendIntentException) {
                            false
                        }
                    }
                } catch (e: IntentSender.SendIntentException) {
                    Remedy("Exception $e while trying to fix location") { false }
                }
            }
            ?: Remedy("The issue cannot be diagnosed.") { false })
            .also { (description, _) ->
                Log.v(
                    LOG_TAG,
                    "Repair location: $description.\n${diagnosis(lastConnectionResult)}"
                )
            }
            .let { (description, resolutionAction) ->
                LocationCommonTypes.LocationServicesIssue(
                    description, resolutionAction
                )
            }
    }

    /**
     * Starts the resolution only when the result is resolvable and the remembered activity is
     * still alive; otherwise returns false.
     */
    private fun suggestErrorResolution(connectionResult: ConnectionResult?): Boolean {
        return connectionResult?.takeIf { it.hasResolution() }?.let {
            activityContextForResolutionRef.get()?.let {
                try {
                    // request code for the resolution activity result
                    connectionResult.startResolutionForResult(it, 61893)
                    true
                } catch (e: IntentSender.SendIntentException) {
                    false
                }
            }
        } ?: false
    }

    /**
     * On connect, clears subscriptions recorded so far and records success for check; a suspension
     * changes no state.
     */
    private inner class ConnectionCallbacksListener : GoogleApiClientManager.GoogleConnectionListener {
        override fun onConnected(bundle: Bundle?) {
            Log.v(LOG_TAG, "Google Api Connection SUCCEEDS")
            unsubscribe(context)
            lastConnectionResult = ConnectionResult(ConnectionResult.SUCCESS, null)
        }

        override fun onConnectionSuspended(suspendedByReason: Int) {
            Log.w(LOG_TAG, "Google Api Connection suspended ($suspendedByReason)")
        }

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            lastConnectionResult = connectionResult
            Log.w(LOG_TAG, "Google Api connection failed $connectionResult")
            suggestErrorResolution(connectionResult)
        }
    }

    /**
     * NONE yields a null client, which makes later client calls no-ops.
     */
    private fun createLocationClient(context: Context, sourceStrategy: LocationSourceStrategy) =
        when (sourceStrategy) {
            LocationSourceStrategy.ONLY_PURE_GPS -> PureGpsClient(context)
            LocationSourceStrategy.ANY -> FusedClient(context)
            else -> null
        }

    /**
     * Each level carries its LocationRequest priority constant; PureGpsClient turns these into a
     * minimum distance.
     */
    enum class Priority(val locationRequestLevel: Int) {
        NO_POWER(LocationRequest.PRIORITY_NO_POWER),
        LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
        BALANCED(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
        HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * NONE means no source is chosen yet; onTimeToSetStrategy only ever sets ANY.
     */
    enum class LocationSourceStrategy { NONE, ANY, ONLY_PURE_GPS }

    /**
     * Common face of the fused and pure GPS clients, so the driver calls either one the same way.
     */
    internal abstract class LocationProviderClient {
        abstract fun requestLocation(onDone: (Location?) -> Unit)

        abstract fun requestLocationUpdates(request: LocationRequest?, pendingIntent: PendingIntent)

        abstract fun removeLocationUpdates(pendingIntent: PendingIntent)
    }

    internal class FusedClient(context: Context) : LocationProviderClient() {
        private val fusedClient = LocationServices.getFusedLocationProviderClient(context)

        /**
         * If the last-location task has already completed, its result is passed on synchronously;
         * otherwise the listener passes the result on success and null on failure.
         */
        override fun requestLocation(onDone: (Location?) -> Unit) {
            val task = fusedClient?.lastLocation
            if (task?.isComplete == true) {
                Log.v(LOG_TAG, "Location task complete with fused location ${task.result}")
                onDone(task.result)
            } else task?.addOnCompleteListener {
                onDone(if (task.isSuccessful) task.result else null)
            }
        }

        override fun requestLocationUpdates(request: LocationRequest?, pendingIntent: PendingIntent) {
            fusedClient.requestLocationUpdates(request, pendingIntent)
        }

        override fun removeLocationUpdates(pendingIntent: PendingIntent) {
            fusedClient.removeLocationUpdates(pendingIntent)
        }
    }

    /**
     * Uses only the GPS provider of LocationManager; if the system service is unavailable, every
     * call does nothing.
     */
    internal class PureGpsClient(context: Context) : LocationProviderClient() {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        /**
         * A single update delivered on the main looper; a SecurityException is swallowed, so
         * onDone is then never called.
         */
        override fun requestLocation(onDone: (Location?) -> Unit) {
            try {
                locationManager?.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            onDone(location)
                        }

                        override fun onStatusChanged(name: String?, status: Int, extras: Bundle?) {}

                        override fun onProviderEnabled(name: String) {}

                        override fun onProviderDisabled(name: String) {}
                    },
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                // ignore
            }
        }

        /**
         * Uses the request's fastestInterval as the minimum time and replaces its displacement
         * with a distance per priority, for example BALANCED gives 100 m. NO_POWER or a null
         * request matches nothing, so no update is registered; the !! is reached only after a
         * priority matched, which implies the request is not null.
         */
        override fun requestLocationUpdates(request: LocationRequest?, pendingIntent: PendingIntent) {
            val thisPriority = request?.priority
            val distanceMeters = when (thisPriority) {
                LocationRequest.PRIORITY_HIGH_ACCURACY -> 10f
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY -> 100f
                LocationRequest.PRIORITY_LOW_POWER -> 1000f
                else -> null
            }
            try {
                distanceMeters?.also {
                    locationManager?.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        request!!.fastestInterval,
                        distanceMeters,
                        pendingIntent
                    )
                }
            } catch (e: SecurityException) {
                // we cannot request
            }
        }

        override fun removeLocationUpdates(pendingIntent: PendingIntent) {
            locationManager?.removeUpdates(pendingIntent)
        }
    }

    companion object {
        /**
         * Shared by all drivers; as a sorted set it records each id once and pollFirst returns the
         * lowest.
         */
        private val requestIdsSoFar = ConcurrentSkipListSet<Int>()
        internal fun generatePendingIntent(context: Context, requestId: Int): PendingIntent {
            requestIdsSoFar.add(requestId)
            return generatePendingIntentInternal(context, requestId)
        }

        /**
         * Same request code, target and action produce a matching PendingIntent, which lets
         * unsubscribe rebuild the one that was registered; FLAG_UPDATE_CURRENT reuses an existing
         * one.
         */
        private fun generatePendingIntentInternal(context: Context, requestId: Int): PendingIntent =
            PendingIntent.getService(
                context,
                requestId,
                Intent(
                    context, ShellService::class.java
                ).setAction("ae.mivovio.staysafe.stayathome.GPS_READOUT_ACTION"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        /**
         * Uses one fixed request code, so every silent request shares the same PendingIntent.
         */
        internal fun generateSilentLocationPendingIntent(context: Context): PendingIntent =
            PendingIntent.getService(
                context,
                DUMMY_LOCATION_REQUEST_CODE,
                Intent(
                    context, ShellService::class.java
                )
                    .setAction(
                        "ae.mivovio.staysafe.stayathome.GPS_NO_SEND_READOUT_ACTION"
                    ),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        /**
         * Extras key read by isRealLocation; when it is absent, a fix counts as real.
         */
        private const val IS_REAL_LOCATION_FLAG = "isNotSynthetic"
        private const val DUMMY_LOCATION_REQUEST_CODE = -1

        private const val LOG_TAG = "LocationDriver"
        /**
         * l2 wins only when isCandidateBetter accepts it, with older candidates allowed; a null l1
         * gives l2, and a null l2 gives l1.
         */
        fun takeBestOf(l1: Location?, l2: Location?): Location? =
            if (isCandidateBetter(l1, l2, true)) l2 else l1

        /**
         *
         * @param allowRetrospectiveReport whether a candidate older than present result is permitted
         */
        fun isCandidateBetter(
            prevBest: Location?,
            candidate: Location?,
            allowRetrospectiveReport: Boolean = false
        ): Boolean = prevBest?.let { previous ->
            candidate?.let {
                // The outer let chain makes a null previous give true and a null candidate give
                // false. Ages are in seconds, and a positive difference means the candidate is
                // older; when retrospective reports are disallowed, any older candidate loses.
                val candidateAge = TimeCalc.secSince(it.time)
                val previousAge = TimeCalc.secSince(previous.time)
                val thisAccuracyIsBetterBy = previous.accuracy - it.accuracy
                val isNewer = candidateAge - previousAge > 0

                if ((!allowRetrospectiveReport && isNewer)) {
                    return false
                }

                // A previous fix flagged not real loses to a real candidate, whatever their
                // accuracies.
                if (!isRealLocation(previous) && isRealLocation(candidate)) {
                    return true
                }

                // Trades accuracy against age at 10 m per second. Previous 50 m and 10 s old
                // against candidate 20 m and 12 s old: 30 > 20, so the candidate wins. A candidate
                // 3 s newer gets a threshold of -30 and wins unless it is at least 30 m less
                // accurate.
                val decision =
                    thisAccuracyIsBetterBy > 10 * (candidateAge - previousAge)
                Log.v(
                    LOG_TAG,
                    "Candidate accuracy is better by ${-thisAccuracyIsBetterBy}m but ${
                        candidateAge - previousAge
                    }s older. Decision: $decision"
                )
                decision
            } ?: false
        } ?: true

        /**
         * NFProvidedLocation reports its own flag. A null argument matches the nullable type check
         * and gives false; any other Location is real unless its extras carry the flag set to
         * false.
         */
        fun isRealLocation(prev: Location?): Boolean = when (prev) {
            is NFProvidedLocation? -> prev?.isRealLocation ?: false
            else -> prev?.extras?.getBoolean(
                IS_REAL_LOCATION_FLAG,
                true
            ) ?: true
        }

        /**
         * Creates extras when they are missing so the flag can be stored; a null location only
         * logs.
         */
        fun markRealLocation(loc: Location?, isIt: Boolean) {
            val before = isRealLocation(loc)
            if (loc?.extras == null) loc?.extras = Bundle()
            loc?.extras?.putBoolean(IS_REAL_LOCATION_FLAG, isIt)
            Log.d(
                LOG_TAG,
                "Stamping location as real: $isIt: $before -> ${isRealLocation(loc)}"
            )
        }
    }

    /**
     * Shared readiness gate: each of the three prerequisites must be signalled. Watches fire when
     * their subset is complete, and the queued actions run once all are done.
     */
    internal object InitManager {

        enum class AllPrerequisitesForReady { PERMISSION, ORG_CONFIGS, GOOGLE_APIS }

        private val internalActionsWhenReady = ConcurrentLinkedQueue<() -> Unit>()
        private val externalActionsWhenReady = ConcurrentLinkedQueue<() -> Unit>()
        private val initPrerequisites = mutableSetOf(
            AllPrerequisitesForReady.PERMISSION,
            AllPrerequisitesForReady.ORG_CONFIGS,
            AllPrerequisitesForReady.GOOGLE_APIS
        )
        private val prerequisiteWatches = mutableListOf<PrerequisiteWatch>()
        fun isDone() = initPrerequisites.isEmpty()

        /**
         * Restores all three prerequisites, since shutdown does not, so a new driver waits for
         * fresh signals.
         */
        fun init() {
            initPrerequisites.addAll(
                listOf(
                    AllPrerequisitesForReady.PERMISSION,
                    AllPrerequisitesForReady.ORG_CONFIGS,
                    AllPrerequisitesForReady.GOOGLE_APIS
                )
            )
        }

        private data class PrerequisiteWatch(
            val setOfConstraints: Set<AllPrerequisitesForReady>,
            val whenAllFulfilled: () -> Unit
        )

        fun addConstraintsWatch(
            prerequisites: Set<AllPrerequisitesForReady>,
            whenAllFulfilled: () -> Unit
        ) {
            prerequisiteWatches.add(
                PrerequisiteWatch(
                    prerequisites,
                    whenAllFulfilled
                )
            )
        }

        /**
         * Repeated signals return at once because remove fails, so watches and queues act only on
         * a first signal. Example: a watch on PERMISSION and ORG_CONFIGS fires on whichever of
         * them arrives second; a later GOOGLE_APIS signal does not fire it again because that item
         * is outside its set.
         */
        fun signalPrerequisiteCompleted(prerequisite: AllPrerequisitesForReady) {
            if (!initPrerequisites.remove(prerequisite)) return
            val reportLines = mutableListOf<String>(
                "Init prerequisite $prerequisite resolved"
            )

            prerequisiteWatches.forEach { watch ->
                if (prerequisite in watch.setOfConstraints && watch.setOfConstraints.intersect(
                        initPrerequisites
                    ).isEmpty()
                )
                    watch.whenAllFulfilled()
            }

            if (initPrerequisites.isEmpty()) {
                reportLines.add("Invoking ${internalActionsWhenReady.size} internal and ${externalActionsWhenReady.size} external source(s)")
                // Internal actions run before external ones, so the client exists when external
                // callbacks run.
                internalActionsWhenReady.processAll { it() }
                externalActionsWhenReady.processAll { it() }
            }
            Log.v(LOG_TAG, reportLines.joinToString("\n"))
        }

        /**
         * Queues the callback, and if readiness has already arrived, drains both queues at once,
         * including this callback.
         */
        fun whenReadyInternal(isInternal: Boolean, callback: () -> Unit) {
            when (isInternal) {
                true -> internalActionsWhenReady.add(callback)
                false -> externalActionsWhenReady.add(callback)
            }
            if (initPrerequisites.isEmpty()) {
                Log.v(
                    LOG_TAG,
                    "Invoking ${internalActionsWhenReady.size} internal and ${externalActionsWhenReady.size} external source(s)"
                )
                internalActionsWhenReady.processAll { it() }
                externalActionsWhenReady.processAll { it() }
            }
        }

        /**
         * Only drops pending callbacks and watches; the prerequisite set is left as it is.
         */
        fun shutdown() {
            externalActionsWhenReady.clear()
            internalActionsWhenReady.clear()
            prerequisiteWatches.clear()
        }
    }
}
