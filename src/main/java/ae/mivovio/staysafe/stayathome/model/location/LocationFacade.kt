package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BeaconsDriver
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.SimpleMainPromise
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager

import java.lang.ref.WeakReference

/**
 * Location Facade: That would be the driver of the location stack.
 * Person facing part of the stack.
 * Layers below include NF specific location management
 */
class LocationFacade private constructor(context: Context) {

    companion object {
        private const val LOG_TAG = "GpsFacade"

        /**
         * Each call builds a new facade with its own override rules. Settings made on one facade
         * do not affect another.
         */
        @JvmStatic
        fun get(context: Context): LocationFacade = LocationFacade(context)

        /**
         * Initialisation of the location stuff companion piece
         */
        fun init(context: Context) {
            LocationEngineKeeper.getInstance().initIfNotAlreadyInitialised(context)
        }

        fun initPromise(): SimpleMainPromise =
            LocationEngineKeeper.getInitPromise()

        /**
         * Hard shutdown
         */
        fun shutdown(context: Context) =
            LocationEngineKeeper.shutdown(context)

        /**
         * Communicates a new location to the stack
         */
        fun reportNewLocation(
            context: Context,
            location: Location?,
            isRealLocation: Boolean,
            forceReport: Boolean = false
        ) {
            // Uses freshly built override rules rather than any facade's settings. While shutting
            // down, the location is dropped and only a log line is written.
            LocationEngineKeeper.createIfNeededAndAllowed(context)?.let {
                it.reportLocation(
                    location,
                    LocationPolicyOverrideRules(false, forceReport),
                    isRealLocation,
                )
            } ?: Log.v(LOG_TAG, "Shutting down, won't send")
        }

        /**
         * Checks that location is switched on and the permission is in place
         */
        fun checkAllLocationPermissions(context: Context?): Boolean = context?.let {
            // Returns false when the context is null, location is off, or no policy manager exists
            // yet.
            return@let isLocationOn(it) && LocationEngineKeeper.getInstance()
                .locationPolicyManager?.checkGpsPermission(it)
                ?: false
        } ?: false

        fun isLocationOn(context: Context?): Boolean {
            // A null context throws here, even though the parameter is nullable.
            val locationManager = context!!.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager
            // Either GPS or the network provider being enabled counts as location on.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        fun unregisterForLocationUpdates(listener: OnLocationListener?) {
            listener?.let {
                // Unregister errors are logged and swallowed, so this never throws.
                try {
                    LocationEngineKeeper.getInstance().locationPolicyManager?.unregister(it)
                    Log.v(LOG_TAG, "UnRegistered: ${it::class.java.name}")
                } catch (ex: Exception) {
                    Log.v(
                        LOG_TAG,
                        "Did not unregister ${it::class.java.name}, " +
                                "probably not necessary because $ex"
                    )
                }
            }
        }

        fun reportNewBeaconResult(context: Context, intent: Intent) {
            LocationEngineKeeper.createIfNeededAndAllowed(context)?.reportReadout(intent)
        }

        fun resetBeacons(context: Context) {
            LocationEngineKeeper.createIfNeededAndAllowed(context)
                ?.resetBeaconsIfScanning(context, BeaconsDriver.ScanRate.HIGH)
        }
    }

    /**
     * This is a snapshot taken at construction. It is null if the keeper has not been initialised
     * yet.
     */
    private var policyManager = LocationEngineKeeper.getInstance().locationPolicyManager

    // Weak reference to the context so async stuff to not leak
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    // Defaulting here to known values for override rules
    private val policyOverrideRules = LocationPolicyOverrideRules(false, false)

    init {
        if (!LifeCycleShell.isShuttingDown()) {
            // SystemState is not initialised while the app is shutting down.
            SystemState.getInstance().initIfNeeded(context)
        }
        //  If there is no location policy manager in the keeper, it likely to not have been created yet.
        //  Wait until the calling upper layer to call iniIfNotAlreadyInitialised, which will drain the queue
        if (policyManager == null) {
            // Fills in policyManager when initIfNotAlreadyInitialised drains the queue. Until
            // then, most calls on this facade are no-ops or return defaults.
            LocationEngineKeeper
                .getInstance()
                .initRegistrar
                .add { loc: LocationPolicyManager -> policyManager = loc }
        }
    }

    fun triggerLocationReadoutWithoutSending() =
        apply { policyManager?.requestSingleLocationReadout(false, policyOverrideRules) }


    @JvmOverloads
    fun sendBestLocation(timeoutMs: Long = 3000) =
        apply { policyManager?.let { that -> that.sendBestLocation(policyOverrideRules, timeoutMs) } }

    fun bestLocation(timeoutMs: Long = 0L): Location? =
        policyManager?.getBestLocation(
            policyOverrideRules.isForceCurrentLocation,
            timeoutMs,
            policyOverrideRules.ignoreTimeStampThreshold
        )


    /**
     * Wrapper function to request a single location and just wait for the best location given time
     *
     * This function will null safe agains the inner location policy manager
     * and falls back to the best known location if that fails
     *
     * @param timeoutMs
     *
     * @return found location (or null is not)
     */
    fun blockingRequestLocation(timeoutMs: Long) = policyManager
        ?.waitForSingleLocation(timeoutMs)
        ?: bestLocation()


    /**
     * Registers a listener as location changes
     *
     * The listener is handed to the location policy manager once the init promise
     * of the location engine keeper is resolved
     *
     * @param listener
     */
    fun registerForLocationUpdates(listener: OnLocationListener?) =
        listener?.let { that ->
            Log.d(LOG_TAG, "Registered: ${that::class.java.name}")
            // Registration is deferred until the keeper's init promise resolves. The facade is
            // returned straight away either way, so calls can be chained.
            initPromise()
                .runMain {
                    Log.d(
                        LOG_TAG,
                        "Promise Resolved. Really registering: ${that::class.java.name}"
                    )
                    // policyManager is read when the block runs, so it picks up a manager set by
                    // the registrar callback.
                    policyManager?.register(that)
                }.let { this }
        }
            ?: this

    /**
     * Checks the location driver and tries to repair it, returning the issues found
     */
    fun checkAndRepairLocation(activityForResolution: Activity): List<LocationCommonTypes.LocationIssue> {
        // Returns an empty list when no manager exists, which looks the same as "no issues found".
        return policyManager?.run {
            checkAndRepairTheDriver(activityForResolution)
        } ?: listOf()
    }

    /**
     * Falls back to an empty LocationStatistics, whereas statistics() returns null in the same
     * case.
     */
    val statistics: LocationStatistics
        get() = policyManager?.statistics ?: LocationStatistics()

    /**
     * These setters change only this facade's rules, and only later calls on this instance use
     * them.
     */
    fun allowRetrospectiveTimeStamps(allowRetrospective: Boolean): LocationFacade =
        apply { policyOverrideRules.ignoreTimeStampThreshold = allowRetrospective }

    fun setForceCurrentLocation(forceCurrentLocation: Boolean): LocationFacade =
        apply { policyOverrideRules.isForceCurrentLocation = forceCurrentLocation }

    fun setIgnorePolicy(ignorePolicy: Boolean): LocationFacade =
        apply { policyOverrideRules.isIgnorePolicy = ignorePolicy }

    fun setSendMinorChanges(sendMinorChanges: Boolean): LocationFacade =
        apply { policyOverrideRules.isSendMinorChanges = sendMinorChanges }


    /**
     * Whether all is healthy with the location stuff
     *
     * Permissions must be in place and the last location must have been sent within
     * the policy rate (plus a margin), but at least within the last 30 minutes
     */
    fun isLocationHealthy(): Boolean {
        // If the context has been collected, the permission check gets null and the result is
        // false.
        val context = contextRef.get()
        val lastServerLocationMs = DateHelpers.iso2msec(
            ConfigurationStore.getInstance().userDetails.lastLocationDateTime
        )
        // Whichever send is newer counts: a local successful send or the server's last recorded
        // location.
        val lastSendMs = Math.max(statistics.lastSuccessfulSendTime, lastServerLocationMs)
        // The policy rate plus 10% is used, with a 30 minute floor. For example, rateSec 600 gives
        // 660,000 ms, so the 1,800,000 ms floor applies. rateSec 3600 gives 3,960,000 ms. With no
        // policy the limit is 30 minutes.
        val expectedRateMs = policyData?.let { (it.rateSec * 1.1 * 1000.0).toLong() } ?: 0L
        return checkAllLocationPermissions(context) &&
                TimeCalc.msSince(lastSendMs) < Math.max(expectedRateMs, 1800000L)
    }

    val policyData: LocationPolicyData.Item?
        get() = policyManager?.policy

    val isFixedLocation: Boolean
        get() = policyManager?.isFixedLocation() ?: false

    val fixedLocation: FixedLocation?
        get() = policyManager?.getFixedLocation()

    fun setFixedLocation(location: Location?): LocationFacade =
        apply { policyManager?.setFixedLocation(location) }

    fun statistics(): LocationStatistics? = policyManager?.statistics

}
