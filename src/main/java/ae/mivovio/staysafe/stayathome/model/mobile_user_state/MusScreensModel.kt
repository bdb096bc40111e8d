package ae.mivovio.staysafe.stayathome.model.mobile_user_state

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.CodeTableData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UnitDescriptor
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.NFProvidedLocation
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState.PreparednessLevel
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateCallback
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateRegistrar
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.utils.ObjCompat.ObjCompat
import ae.mivovio.staysafe.stayathome.utils.arithmetics.CharMath
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.VerboseStopwatch
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Pair

import androidx.core.app.AlarmManagerCompat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Stateful singleton behind the mobile user state screens.
 * It handles the duty mode, location reporting, mobility and unit assignment,
 * checking permissions and incidents before changing states.
 * This class has the following responsibilities:
 * <br>
 * <br>- Register for {@link SystemStateRegistrar} callback to be notified when
 * the current mode changed or applying it failed.
 * <br>- Register for {@link CommunicationMonitor} callback to be notified when
 * the network goes up or down.
 * <br>- Register for {@link LocationFacade} to be notified on location updates and reports.
 * <br>- Register for {@link NetworkConnectivityManager.OnNetworkConnectivityListener} callback to be notified when
 * network connectivity changes.
 * The events are forwarded to registered {@link StateChangeListener}s.
 */
class MusScreensModel {
    //region ============================== Private members =====================
    /**
     * Context from which the instance has been created
     * It holds a weak reference for it
     */
    private var contextRef: WeakReference<Context>

    /**
     * R/W lock that guards the arrays that may be written from different threads
     */
    private var dataLock: ReentrantReadWriteLock

    /**
     * The list of the units this user can assign self to
     * Guarded by [dataLock]
     */
    private var availableUnitsList: List<UnitDescriptor>

    /**
     * The current state of the main status: On Call/On Duty/Offline
     */
    private var dutyState: MusScreensModel.DutyType? = null

    /**
     * The registrar of the listeners waiting for resolved addresses.
     * Initialized in constructor and never null
     */
    private val resolvedLocationRegistrar: ResolvedLocationRegistrar

    /**
     * The last resolved location - resolved address of the last location.
     * It is updated only when [resolveLastLocation] is called or its address lookup completes.
     * In case resolving address failed, it will contain the latitude and longitude values.
     */
    private var lastResolvedLocation: Address? = null

    /**
     * Prevents resolving more than one address at a time.
     * It is constructed in constructor and never null.
     */
    private val resolvingLocation: AtomicBoolean

    /**
     * Set by setCurrentDutyState from fromUser and reset after the next return-to-online
     * notification.
     */
    private var muteReturnToOnlineNotification: Boolean = false

    /**
     * List of the statuses that mean that user is in incidents
     */
    private val statesThatMeanInIncident: Array<SystemState.WorkStatus> by lazy {
        arrayOf(SystemState.WorkStatus.ON_SCENE, SystemState.WorkStatus.EN_ROUTE)
    }

    /**
     * Coroutine runner of the MUS, created with a fixed pool of two dispatching threads
     */
    val cor: Cor


    //endregion
    /**
     * The listener to location updates from the [LocationFacade].
     * It only informs the registered listeners using the event registrar.
     */
    private inner class LocationUpdateListener : OnLocationListener {
        /**
         * A location update has arrived. Inform UI using event registrar of this
         */
        override fun onLocation(location: Location) {
            // Both location events are forwarded as GPS_STATE_CHANGE with success true.
            eventRegistrar.call(Event.GPS_STATE_CHANGE, true)
        }

        /**
         * Location has been reported to server by location facade helper.
         * Inform each listener that the location has been reported
         */
        override fun onLocationReported(location: Location) {
            eventRegistrar.call(Event.GPS_STATE_CHANGE, true)
        }
    }

    private val locationUpdateListener: LocationUpdateListener = LocationUpdateListener()

    /**
     * The registrar maintaining the listeners map
     */
    private val eventRegistrar = EventRegistrar()

    /**
     * Callback object registered at CommunicationMonitor and NetworkConnectivityManager,
     * receiving network status updates
     */
    private val networkConnectivityListener = ConnectivityListener()

    /**
     * Callback object being registered in globals mechanism and receives duty state changes from the {@link SystemState}
     */
    private val systemStateListener = SystemStateListener()
    //endregion

    //region =============================== Companion ==========================
    /**
     * The events that can cause UI to update its views.
     */
    enum class Event {
        /**
         * The duty state has been changed, or applying it failed
         */
        DUTY_MODE_CHANGE,
        /**
         * A location update has arrived or a location has been reported
         */
        GPS_STATE_CHANGE,
        /**
         * The network has been down
         */
        NETWORK_IS_DOWN,
        /**
         * The network up
         */
        NETWORK_IS_UP,
        /**
         * The mobility state has changed
         */
        MOBILITY_CHANGED,
        /**
         * A scheduled return from offline or fixed location has been set or cancelled
         */
        SCHEDULED_RETURN_FROM_SOMETHING
    }

    /**
     * The enumeration of the available modes of operation - On Call/On duty/Offline
     */
    enum class DutyType {
        ON_CALL,
        ON_DUTY,
        OFFLINE
    }

    enum class LocationReportType {
        ACTIVE,
        STATIC,
        NONE
    }


    interface StateChangeListener {
        /**
         * The callback from the MusScreensModel that reports that some interest event has been entered.
         */
        fun onStateChange(event: Event, resultSuccessful: Boolean)
    }

    interface OnResolvedLocationAvailable {
        fun onResolvedPosition(address: Address)
    }

    /**
     * All callbacks share one fixed key. Null callbacks are ignored by register and unregister.
     */
    private class ResolvedLocationRegistrar : WeakRegister<OnResolvedLocationAvailable>() {
        companion object {
            private const val KEY = "ResolvedLocation"
        }

        fun call(resolvedLocation: Address) {
            for (callback in getCallees(KEY)) {
                callback.onResolvedPosition(resolvedLocation)
            }
        }

        fun register(callback: OnResolvedLocationAvailable?) {
            if (callback != null) {
                register(KEY, callback)
            }
        }

        fun unregister(callback: OnResolvedLocationAvailable?) {
            if (callback != null) {
                unregister(KEY, callback)
            }
        }
    }

    /**
     * Class that collects events and listeners for them
     */
    private class EventRegistrar : WeakRegister<StateChangeListener>() {
        /**
         * Calls listeners for event with result passed
         * @param event - event to call
         */
        fun call(event: Event, resultSuccessful: Boolean) {
            for (callback in getCallees(event.name)) {
                callback.onStateChange(event, resultSuccessful)
            }
        }
    }

    /**
     * Callbacks from {@link CommunicationMonitor} and {@link NetworkConnectivityManager},
     * forwarded to the listeners as network up/down events.
     */
    private inner class ConnectivityListener : NetworkConnectivityManager.OnNetworkConnectivityListener,
                                               CommunicationMonitor.NetworkEvents {
        /**
         * This method is called when the network availability either or both Wifi and WWAN changes.
         *
         * @param status - status containing info for WIFI and WWAN availability changes
         */
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            // The status argument is not used; the manager's current availability decides between
            // up and down.
            val event = if (networkIsHealthy()) {
                Event.NETWORK_IS_UP
            } else {
                Event.NETWORK_IS_DOWN
            }
            eventRegistrar.call(event, true)
        }

        /**
         * Tells the system that the network is back up after gone.
         */
        override fun networkUp() {
            eventRegistrar.call(Event.NETWORK_IS_UP, true)
        }

        /**
         * Tells the system that the network went down
         */
        override fun networkDown() {
            eventRegistrar.call(Event.NETWORK_IS_DOWN, true)
        }
    }

    /**
     * Callback object being registered in globals mechanism and receives duty state changes from the {@link SystemState}
     */
    private inner class SystemStateListener: SystemStateCallback {

        /**
         * Called when the state of the system changed or when applying it failed.
         * @param source - source of the request
         * @param eventName - the name of the event. Can be StateChangeEvent or StateApplyFails.
         * @param workStatus - current work status.
         * @param preparednessLevel - current preparedness level.
         */
        override fun onStateChanged(
            source: Any,
            eventName: String,
            workStatus: SystemState.WorkStatus,
            preparednessLevel: SystemState.PreparednessLevel
        ) {
            // Recomputed before notifying so listeners read the new value. It comes from the
            // preparedness level, so an ON_DUTY value becomes ON_CALL here.
            currentDutyState = resolveDutyType()

            if (ObjCompat.equals(eventName, "StateChangeEvent")) {
                eventRegistrar.call(Event.DUTY_MODE_CHANGE, true)
                // The return-to-online cleanup runs only for the ONLINE level. STATIC also maps to
                // ON_CALL but does not trigger it.
                if (preparednessLevel == PreparednessLevel.ONLINE) {
                    onReturnToOnline()
                }
            } else if (ObjCompat.equals(eventName, "StateApplyFails")) {
                eventRegistrar.call(Event.DUTY_MODE_CHANGE, false)
            }
        }

    }


    /** Wraps a mobility item of the code table */
    inner class MobilityDescriptor(item: CodeTableData.Item) {
        internal var item: CodeTableData.Item = item

        val description: String
            get() {
                return item.description
            }

        val iconUrl: String
            get() {
                return item.iconUrl
            }

        val mobilityId: Long
            get() {
                return item.codeId.toLong()
            }
    }

    private data class UnitsFromServer(
            @SerializedName("Units")
            val units:List<UnitDescriptor>)
    //endregion

    //region ============================== Init & setup ========================
    companion object {
        private const val LOG_TAG = "MusScreensModel"

        const val SET_TO_ONLINE =
            "SetToOnline"
        private const val RETURN_TO_ONLINE_TIME =
            "MusReturnToOnlineTime"

        const val SET_TO_ACTIVE_LOCATION =
            "SetToActiveLocation"
        private const val RETURN_TO_ACTIVE_LOCATION_TIME =
            "MusReturnToActiveLocationTime"

        /**
         * Held in the companion, so cached addresses outlive shutdown() and are shared with any
         * later instance.
         */
        private val addrCache: ConcurrentLinkedQueue<Pair<Location, Address>> = ConcurrentLinkedQueue()

        /**
         * How many meters away a location may be to still match a cached address
         */
        private const val THRESHOLD_OF_STATIC_LOCATION_CACHE_AFFILIATION = 20

        private val musBootChronograph: VerboseStopwatch = VerboseStopwatch("MUS", "MusBoot")


        /**
         * The extra used in intent to set MUS mode and pass reason (SET_TO_ONLINE or SET_TO_ACTIVE_LOCATION)
         */
        const val REASON_ID_EXTRA = "ReasonId"

        /**
         * Logs a boot event to the MUS boot stopwatch
         */
        fun bootLog(event: String) {
            musBootChronograph.log(event)
        }

        /** The key by which the date time value will be read in the intent */
        private const val WAKE_UP_DEADLINE_EXTRA: String = "WakeUpDeadlineExtra"

        /** The static instance of the singleton. It will be initialized on the first call. */
        private var instance: MusScreensModel? = null

        /** Synchronized method for getting the object instance. */
        @Synchronized
        fun getInstance(context: Context): MusScreensModel {
            // Only the application context is kept, so an Activity passed here is not held. Later
            // calls ignore their context argument.
            if (instance == null) {
                val appCtx = context.applicationContext
                instance = MusScreensModel(appCtx)
            }
            return instance!!
        }

        /** Releases the singleton together with its registrations and scheduled return */
        @Synchronized
        fun shutdown() {
            // Does nothing without an instance. A later getInstance builds a new one and registers
            // everything again.
            if (instance != null) {
                with (instance!!) {
                    // Shutdown the coroutine runner
                    cor.shutdown()

                    // Stop getting events
                    val appCtx = contextRef.get()
                    if (appCtx != null) {
                        NetworkConnectivityManager.getInstance(appCtx).removeListener(networkConnectivityListener)
                    }
                    LocationFacade.unregisterForLocationUpdates(locationUpdateListener)
                    val gcr = GlobalCallbackRegistrar.getInstance()
                    val systemStateRegistrar = gcr.getRegister(
                        "SystemStateRegistrar",
                        SystemStateRegistrar::class.java) as SystemStateRegistrar
                    systemStateRegistrar.unregister(
                        "StateChangeEvent",
                        systemStateListener)

                    // Clean up and destroy the instance
                    returnFromOfflineTime = (-1).toLong()
                    // Cleared last, so listeners still get the SCHEDULED_RETURN_FROM_SOMETHING
                    // event that cancelling the offline return sends.
                    eventRegistrar.clear()
                }
                instance = null
            }
        }


        /** @return true, if the user may see the duty mode */
        fun canViewDutyMode() : Boolean {
            val resolver = PermissionProfileResolver()

            return resolver.isResponderRoleEnabled() || resolver.isOfflinePermission()
        }


        /**
         * STATIC and ONLINE both map to ON_CALL, so ON_DUTY is never produced here. The when is
         * used as a value, so a new PreparednessLevel fails to compile until it is mapped.
         */
        private fun resolveDutyType(): DutyType {
            return when (SystemState.getPreparednessLevel()) {
                PreparednessLevel.OFFLINE -> DutyType.OFFLINE
                PreparednessLevel.STATIC,
                PreparednessLevel.ONLINE -> DutyType.ON_CALL
            }
        }


        /**
         * Address lines are joined with ", ". Without lines the text is "longitude;latitude":
         * longitude 54.5 and latitude 24.4 give "54.5;24.4". A null address or out-of-range
         * coordinates give "".
         */
        fun addressToString(address: Address?): String {
            var text = ""
            if (address != null) {
                // maxAddressLineIndex is -1 when the address has no lines.
                if (address.maxAddressLineIndex >= 0) {
                    val parts = 0..address.maxAddressLineIndex
                    text = parts.joinToString(", ") {address.getAddressLine(it)}
                } else {
                    val lat = address.latitude
                    val lon = address.longitude
                    if (locationIsValid(lat, lon)) {
                        text = "$lon;$lat"
                    }
                }
            }
            return text
        }

        /**
         * hasLatitude and hasLongitude are checked first because Address getters throw
         * IllegalStateException for a coordinate that was never set.
         */
        private fun addressIsValid(address: Address): Boolean =
            address.hasLatitude() && address.hasLongitude() && locationIsValid(address.latitude, address.longitude)

        /**
         * Each coordinate is accepted anywhere in [-360, 360], both ends included. NaN fails every
         * comparison and is rejected.
         */
        fun locationIsValid(latitude: Double, longitude: Double): Boolean {
            return latitude >= -360.0 && latitude <= 360.0 && longitude >= -360.0 && longitude <= 360.0
        }
    }

    //endregion

    //region ============================== Properties curr dt ==================
    /**
     * Get/set the current mode of operation
     * This value is initially restored using {@link SystemState} methods
     */
    var currentDutyState: DutyType?
        get() {
            // Resolved from the preparedness level on the first read only. Afterwards it changes
            // through the setter or onStateChanged.
            if (dutyState == null) {
                dutyState = resolveDutyType()
            }
            return dutyState
        }
        set(value) {
            dutyState = value
        }

    val gpsAccuracy: LocationPolicyData.AccuracyType
        get() {
            // NONE when there is no context, no policy, or the level is OFFLINE; otherwise the
            // policy's accuracy.
            return contextRef.get()?.let {
                LocationFacade.get(it).policyData
                    ?.let { data ->
                        if (SystemState.getPreparednessLevel() == PreparednessLevel.OFFLINE) {
                            LocationPolicyData.AccuracyType.NONE
                        } else {
                            data.accuracyType
                        }
                    }
                    ?: LocationPolicyData.AccuracyType.NONE
            } ?: LocationPolicyData.AccuracyType.NONE
        }

    val gpsUpdateFrequency: Double
        get() {
            // No context gives 0.0 and no policy gives Double.MIN_VALUE, the smallest positive
            // double rather than a negative value. Callers must compare exactly to tell the two
            // apart. Otherwise rateSec is returned unchanged.
            val ctx = contextRef.get() ?: return 0.0
            return LocationFacade.get(ctx).policyData?.let { locPolicy ->
                locPolicy.rateSec.toDouble()
            } ?: Double.MIN_VALUE
        }

    val locationFromUserDetails: Location
        get() {
            val userDetails = ConfigurationStore.instance.userDetails
            return Location("UserDetails").apply {
                longitude = userDetails.locationLongitude
                latitude = userDetails.locationLatitude
                time = DateHelpers.iso2msec(userDetails.lastLocationDateTime)
            }
        }

    val fixedLocation: Location?
        get() {
            return contextRef.get()?.let {ctx ->
                LocationFacade.get(ctx).fixedLocation
            }
        }

    var locationReportType: LocationReportType?
        // Without a healthy location source and without any known location, passive users
        //   report STATIC and online users lacking location permissions report NONE
        get() {
            val mode = SystemState.getPreparednessLevel()
            val ctx = contextRef.get()
            if (ctx != null) {
                val facade = LocationFacade.get(ctx)
                val isPassive = PermissionProfileResolver().isPassive()
                val isHealthy = facade.isLocationHealthy()
                Log.d(LOG_TAG, "preparedness $mode isPassive $isPassive isHealthy $isHealthy")
                // Only with an unhealthy source and no best location can an online user lacking
                // location permissions get NONE. Otherwise passive users always get STATIC and the
                // rest follow the preparedness level.
                if (!isHealthy &&
                        facade.bestLocation() == null) {
                    if (isPassive)
                        return LocationReportType.STATIC
                    else if (mode == PreparednessLevel.ONLINE && !checkLocation(ctx))
                        return LocationReportType.NONE
                }

                return if (isPassive)
                    LocationReportType.STATIC
                else when (mode) {
                    PreparednessLevel.STATIC -> LocationReportType.STATIC
                    PreparednessLevel.ONLINE -> LocationReportType.ACTIVE
                    PreparednessLevel.OFFLINE -> LocationReportType.NONE
                }
            }

            return LocationReportType.NONE
        }

        set(value) {
            // null is ignored. STATIC, ACTIVE and NONE set the STATIC, ONLINE and OFFLINE levels.
            value?.let {
                when(it) {
                    LocationReportType.STATIC -> SystemState.getInstance()
                        .setPreparednessLevel(PreparednessLevel.STATIC)

                    LocationReportType.ACTIVE -> SystemState.getInstance()
                        .setPreparednessLevel(PreparednessLevel.ONLINE)

                    LocationReportType.NONE -> SystemState.getInstance()
                        .setPreparednessLevel(PreparednessLevel.OFFLINE)
                }
            }
        }

    val currentMobilityId: Long
        get() = ConfigurationStore.instance.userDetails.mobilityId

    val availableUnits: List<UnitDescriptor>
        get() {
            val copy: List<UnitDescriptor>
            dataLock.readLock().lock()
            // The copy lets callers iterate without holding the lock while refreshAvailableUnits
            // replaces the list.
            copy = ArrayList(availableUnitsList)
            dataLock.readLock().unlock()
            return copy
        }

    val mobilityDescriptors: List<MobilityDescriptor>
        get() {
            // Any exception while reading the mobility code table yields an empty list.
            dataLock.writeLock().lock()
            try {
                val mobilitiesRef = ConfigurationStore.instance.mobilityCtd.getAll()
                return mobilitiesRef.map { MobilityDescriptor(it) }
            } catch (e: Exception) {
                return emptyList()
            } finally {
                dataLock.writeLock().unlock()
            }
        }

    var returnFromOfflineTime: Long
        get() {
            return Prefs.read(contextRef.get(), MusScreensModel.RETURN_TO_ONLINE_TIME, (-1).toLong())
        }
        set(whatTime){
            // Both return alarms use the same ShellService wake-up action, so only the request
            // code tells them apart. The codes come from different strings ("OL" here, "FM" for
            // the fixed return) and must stay distinct, or one alarm would replace the other.
            scheduleReturnFromSomething(whatTime, CharMath.binHash("OL"), RETURN_TO_ONLINE_TIME, SET_TO_ONLINE)
        }

    var returnFromFixedTime: Long
        get() {
            return Prefs.read(contextRef.get(), RETURN_TO_ACTIVE_LOCATION_TIME, (-1).toLong())
        }
        set(whatTime){
            scheduleReturnFromSomething(whatTime, CharMath.binHash("FM"), RETURN_TO_ACTIVE_LOCATION_TIME, SET_TO_ACTIVE_LOCATION)
        }

    /**
     * Each read rebuilds the list. As a side effect it caches every user address at its exact
     * coordinates, so a later resolveLocation within 20 m returns that title and street without
     * geocoding.
     */
    val staticLocations: ArrayList<Address>
        get() {
            val staticLocs = ArrayList<Address>()
            for (item in ConfigurationStore.instance.userDetails.mobileUsersAddresses) {
                val addr = Address(Locale.getDefault())
                addr.setAddressLine(0, item.addressTitle)
                addr.setAddressLine(1, item.street)
                addr.latitude = item.latitude
                addr.longitude = item.longitude
                staticLocs.add(addr)

                // Create location with resolved address and store in cache
                NFProvidedLocation("StaticLocation_" + staticLocs.size)
                        .setReal(false)
                        .apply {
                            latitude = item.latitude
                            longitude = item.longitude
                            accuracy = 1f
                            time = TimeCalc.currMs()
                        }
                        .apply {
                            cacheAddress(this, addr)
                        }
            }

            return staticLocs
        }
    //endregion


    /**
     * Private constructor that is called on the first call to [getInstance]
     * @param ctx - a context whose application context is kept
     */
    private constructor(ctx: Context) {
        this.contextRef = WeakReference(ctx.applicationContext)
        dataLock = ReentrantReadWriteLock()
        availableUnitsList = emptyList()
        resolvedLocationRegistrar = ResolvedLocationRegistrar()
        resolvingLocation = AtomicBoolean(false)
        cor = Cor(Cor.fixedThreadContext(2, "MUS"))

        // for internet reachability and connectivity being changed
        CommunicationMonitor.register(networkConnectivityListener)
        NetworkConnectivityManager.getInstance(ctx).addListener(networkConnectivityListener)

        // for being notified about system state changes
        GlobalCallbackRegistrar.getInstance()
            .getRegister(
                "SystemStateRegistrar",
                SystemStateRegistrar::class.java)
            .register("StateChangeEvent", systemStateListener)

        // for UI being notified about location change
        with (LocationFacade.get(ctx)) {
            registerForLocationUpdates(locationUpdateListener)
        }

        // Units load asynchronously, so availableUnits stays empty until the first refresh
        // succeeds.
        launchUI {
            refreshAvailableUnits()
        }

        this.refreshScheduledEvents()
    }


    /**
     * Each self-assignment runs the setter with the stored time. On construction a future return
     * time re-arms its alarm, while a past or unset (-1) time cancels the alarm and clears the
     * stored key. Both cases send SCHEDULED_RETURN_FROM_SOMETHING.
     */
    private fun refreshScheduledEvents() {
        // To generate new events restore the event time settings

        returnFromFixedTime = returnFromFixedTime
        returnFromOfflineTime = returnFromOfflineTime
    }


    private fun checkLocation(ctx: Context): Boolean {
        return LocationFacade.checkAllLocationPermissions(ctx)
    }


    //region ============================== Registrar methods ===================
    /**
     * Registers a listener that will be notified when the given event happens.
     *
     * @param event - event to listen
     * @param listener - listener to be called when the event happens.
     */
    fun register(event: MusScreensModel.Event, listener: MusScreensModel.StateChangeListener): MusScreensModel {
        // Listeners are keyed by the event name. Returning this allows chained calls.
        eventRegistrar.register(event.name, listener)
        return this
    }

    /**
     * Unregister previously registered listener
     *
     * @param event
     * @param listener to unregister
     */
    fun unregister(event: MusScreensModel.Event?, listener: MusScreensModel.StateChangeListener?): MusScreensModel {
        if (event != null && listener != null) {
            eventRegistrar.unregister(event.name, listener)
        }
        return this
    }
    //endregion


    //region ============================== Incidents and duty change ===========
    /**
     * @return true, if the given mode may be set now.
     * If the user is in incidents, the OFFLINE mode may only be set when the permission profile
     * allows going offline during incidents.
     */
    fun canNavigateToDutyTab(toDutyState: MusScreensModel.DutyType): Boolean {
        // Returns false only when OFFLINE is requested during incidents and going offline during
        // incidents is not allowed.
        val canSwitchOffline = PermissionProfileResolver.isAllowedToGoOfflineWhenInIncidents()
        // If incidents are not guarded, the any mode can be set
        // If incidents are guarded, then only non-OFFLINE modes can be set while they are open
        return canSwitchOffline || toDutyState != MusScreensModel.DutyType.OFFLINE || !isInIncidents()
    }


    /**
     * Sets the given duty state and the matching preparedness level.
     * @return false, if the given state may not be set now, otherwise true
     */
    fun setCurrentDutyState(
            dutyType: MusScreensModel.DutyType,
            fromUser: Boolean): Boolean {
        if (!canNavigateToDutyTab(dutyType)) {
            return false
        }

        // Recorded even when the state does not change. onReturnToOnline passes its negation to
        // the return-to-online notification and then resets it.
        muteReturnToOnlineNotification = fromUser
        // Requesting the current state again changes nothing, sends nothing and still returns
        // true.
        if (currentDutyState != dutyType) {
            currentDutyState = dutyType
            // Any non-OFFLINE target cancels a scheduled return from offline, since -1 is never in
            // the future.
            if (dutyType != MusScreensModel.DutyType.OFFLINE) {
                // When switching online, the return timer must be always reset
                returnFromOfflineTime = (-1).toLong()
            }

            // ON_CALL and ON_DUTY both map to ONLINE. When a StateChangeEvent arrives,
            // currentDutyState is recomputed by resolveDutyType, which never yields ON_DUTY.
            SystemState.getInstance().setPreparednessLevel(
                if (dutyType == MusScreensModel.DutyType.ON_CALL ||
                    dutyType == MusScreensModel.DutyType.ON_DUTY
                ) {
                    PreparednessLevel.ONLINE
                } else {
                    PreparednessLevel.OFFLINE
                }
            )
        }

        return true
    }


    private fun isInIncidents(): Boolean {
        // Being in incidents means the work status is ON_SCENE or EN_ROUTE.
        return statesThatMeanInIncident.contains(SystemState.getWorkStatus())
    }


    /** @return The later of the last successful location send time and the last location time
     * in the user details, or -1 without context. */
    fun lastLocationReport(): Long {
        return contextRef.get()?.let { ctx ->
            val lastSendTime =
                LocationFacade.get(ctx).statistics.lastSuccessfulSendTime

            // The later of the two times is returned.
            Math.max(DateHelpers.iso2msec(ConfigurationStore.instance.userDetails.lastLocationDateTime), lastSendTime)
        } ?: (-1).toLong()
    }

    //endregion


    //region ============================== Location shortcuts ==================
    /**
     * @param weakCallback - callback
     */
    fun registerForResolvedLocation(weakCallback: MusScreensModel.OnResolvedLocationAvailable) {
        resolvedLocationRegistrar.register(weakCallback)
    }


    /**
     * @param weakCallback - callback
     */
    fun unregisterForResolvedLocation(weakCallback: MusScreensModel.OnResolvedLocationAvailable) {
        resolvedLocationRegistrar.unregister(weakCallback)
    }


    /**
     * @return Last resolved location. It is resolved again only when none is known yet or
     * forceRequest is set; the resolved address is also published to the registered listeners.
     */
    fun resolveLastLocation(forceRequest: Boolean): Address? {
        return contextRef.get()?.let { ctx ->
            var resolvedAddress = lastResolvedLocation
            // If last resolved location is null, then resolve it. Else check for force request.
            if (resolvedAddress == null || forceRequest) {
                val locFacade = LocationFacade.get(ctx)
                var location =
                    if (isInIncidents()) {
                        locFacade.setForceCurrentLocation(true).bestLocation()
                    } else {
                        locFacade.fixedLocation
                            ?: locFacade.bestLocation()
                    }

                // If no location can be found, fall back to the last location stored in the user details
                if (location == null) {
                    val userDetailsLocation = locationFromUserDetails
                    val address = Address(Locale.getDefault())
                        .apply {
                            longitude = userDetailsLocation.longitude
                            latitude = userDetailsLocation.latitude
                        }

                    // The user-details location is used only when it has both coordinates within
                    // the range locationIsValid accepts.
                    if (addressIsValid(address)) {
                        location = Location("UserDetails")
                            .apply {
                                longitude = address.longitude
                                latitude = address.latitude
                                time = TimeCalc.currMs()
                            }
                    }
                }

                if (location != null) {
                    // When the address gets resolved by Geocoder later, it is stored and published again
                    resolvedAddress = resolveLocation(location, { completeAddress ->
                        lastResolvedLocation = completeAddress
                        publishAddress(completeAddress)
                    })
                }

                if (resolvedAddress != null) {
                    publishAddress(resolvedAddress)
                }
                // A null result (no location, or a lookup already running) also clears
                // lastResolvedLocation, so the next call resolves again even without forceRequest.
                lastResolvedLocation = resolvedAddress
            }

            // Return data
            resolvedAddress
        }
    }


    /**
     * Calls resolved location registrar within Main Job thread
     */
    private fun publishAddress(address: Address) {
        // Listeners are always called on the main thread, whichever thread resolved the address.
        JobManager.postMain(Runnable {
            resolvedLocationRegistrar.call(address)
        })
    }

    /**
     * Synchronized on the instance, the same monitor used by cacheAddress and resolveLocation, so
     * lookups and inserts on this instance do not interleave.
     */
    @Synchronized
    private fun findAddressInCache(location: Location): Address? {
        var result: Address? = null

        // All entries are scanned and the last match wins. The queue iterates oldest first, so
        // among several cached points within 20 m the most recently added one is returned.
        // distanceTo is in meters and the comparison is strict, so exactly 20 m does not match.
        for (item in addrCache) {
            if (Math.abs(item.first.distanceTo(location)) < THRESHOLD_OF_STATIC_LOCATION_CACHE_AFFILIATION) {
                result = item.second
            }
        }

        return result
    }

    @Synchronized
    private fun cacheAddress(location: Location, address: Address) {
        val existingAddress = findAddressInCache(location)

        // A location within 20 m of a cached one keeps the older address, and the new one is
        // dropped.
        if (existingAddress == null) {
            addrCache.add(Pair(location, address))

            // Make sure there are no more than 20 entries max in cache
            while (addrCache.size > 20) {
                addrCache.poll()
            }
        }
    }


    @Synchronized
    fun resolveLocation(location: Location,
                        callback: ((Address) -> Unit)): Address? {
        // There are three outcomes. A cached address within 20 m is returned and the callback is
        // never called. On a cache miss while a lookup is already running, null is returned and
        // nothing else happens. Otherwise an address holding only the coordinates is returned at
        // once, and the callback later gets the geocoded address or that same placeholder.
        var addr = findAddressInCache(location)

        // Check if Geocoder lookup is already in progress
        if (addr == null && resolvingLocation.compareAndSet(false, true)) {
            addr = Address(Locale.getDefault()).apply {
                longitude = location.longitude
                latitude = location.latitude
            }

            val defaultAddress = addr!!
            JobManager.submit(Runnable {
                try {
                    val geocoder = Geocoder(contextRef.get(), Locale.getDefault())
                    // At most one result is requested. A null or empty list falls back to the
                    // coordinate-only address, which is not cached.
                    val addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    if (addressList != null && addressList.isNotEmpty()) {
                        val resultAddress = addressList[0]

                        // Caches Address for further quick retrieval
                        cacheAddress(location, resultAddress)
                        callback(resultAddress)
                    } else {
                        callback(defaultAddress)
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                } finally {
                    resolvingLocation.set(false)
                }
            })
        }

        return addr
    }


    /** Dumps resolved location */
    private fun resetResolvedLocation() {
        lastResolvedLocation = null
    }


    /**
     * Sets the location that will be sent instead of the system one and switches to STATIC preparedness.
     * @param specifiedLocation - location to send. If null, the best known location is used.
     * @return false, if there is no context or going offline is not allowed during incidents
     */
    fun setFixedLocation(specifiedLocation: Location?): Boolean {
        return contextRef.get()?.let { ctx ->
            // If we are not allowed to go offline during incidents and are in incidents,
            // this mode cannot be set.
            if (!PermissionProfileResolver.isAllowedToGoOfflineWhenInIncidents() &&
                    isInIncidents()) {
                // let is inline, so this return leaves setFixedLocation itself.
                return false
            } else {
                // Clear the resolved location, if it is not already cleared
                resetResolvedLocation()

                // Pick the best location, if specified location is absent
                val bestLocation =
                        LocationFacade.get(ctx).let {
                            val location = specifiedLocation
                                    ?: it.bestLocation()
                            it.setFixedLocation(location)
                            location
                        }

                // The chosen location goes with the STATIC level. The resolved address was cleared
                // first, so the next resolveLastLocation resolves again.
                SystemState.getInstance().setPreparednessLevel(
                        PreparednessLevel.STATIC,
                        bestLocation
                )
            }

            return true
        } ?: return false
    }

    /**
     * Stops and resets the forced sending of location.
     */
    fun clearFixedLocation(byUser: Boolean) {
        // Cleared so the next resolveLastLocation resolves the live location.
        resetResolvedLocation()

        // -1 cancels the scheduled return to active location and clears its stored time.
        returnFromFixedTime = (-1).toLong()
        // Forces an immediate send of the best location, ignoring the policy and sending minor
        // changes.
        contextRef.get()?.let { ctx ->
            LocationFacade.get(ctx)
                    .setForceCurrentLocation(true)
                    .setIgnorePolicy(true)
                    .setSendMinorChanges(true)
                    .setFixedLocation(null)
                    .sendBestLocation()

            // Only a user action switches to ACTIVE, that is ONLINE.
            if (byUser) {
                // If we are forcing the location, we should mark that the active mode is on,
                // even if we were offline before.
                locationReportType = LocationReportType.ACTIVE
            }
        }
    }

    //endregion


    //region ============================== Mobilities ==========================
    /**
     * Updates the user's mobility on the server.
     *
     * @param mobilityDescriptor - new mobility to switch to
     * @throws CaughtException, if mobility is not supported
     * @return the server response, or a failed result without context
     */
    @Throws(CaughtException::class)
    fun updateMobility(mobilityDescriptor: MusScreensModel.MobilityDescriptor) : HttpRetcode {
        // Check, if changing mobility is allowed
        if (!PermissionProfileResolver().isAllowedToChangeMobility()) {
            throw CaughtException("Mobility is not supported")
        }

        val ctx = this.contextRef.get()
        if (ctx != null) {
            val mobilityId = mobilityDescriptor.item.codeId
            val uriString = UriComposer.upsertUserUrl()
            val userId = ConfigurationStore.instance.userId
            val postData = JsonBuilder()
                    .add("User", JsonBuilder().add("UserId", userId).add("MobilityId", mobilityId))
                    .add("UserId", userId)
                    .add("UpdatePolicy", 1)
                    .toString()

            val response = HttpTransceiver().post(uriString, postData)
            // A failed response is returned unchanged and the stored user details are kept.
            if (response.isSuccess) {
                val responseJson = response.dataAsJson

                val userDetails = UserDetails().fromJson(responseJson.getJSONObject("MobileUser"))
                if (userDetails.isValid) {
                    ConfigurationStore.instance.setUserDetails(ctx, userDetails, true)
                } else {
                    // AssertionError is an Error, not the declared CaughtException, so catching
                    // CaughtException does not stop it.
                    throw AssertionError("MusScreenModel - parsing the UpsertUser fails")
                }
            }

            return response
        }

        return HttpRetcode(CaughtException("No Context"))
    }

    //endregion


    /**
     * @return true, if the {@link NetworkConnectivityManager} reports the network as available.
     */
    fun networkIsHealthy(): Boolean {
        return contextRef.get()?.let {
            NetworkConnectivityManager.getInstance(it).isNetworkAvailable()
        } ?: false
    }


    //region ============================== Missing location ====================


    /**
     * The "Fix location sending" button handler
     */
    fun fixLocationSending(context: Activity) {
        // Nothing is sent when the location services check fails.
        if (PermissionManager.checkLocationServices(context, true)) {
            LocationFacade.get(context)
                    .setSendMinorChanges(true)
                    .setIgnorePolicy(true)
                    .setForceCurrentLocation(true)
                    .sendBestLocation()
        }
    }

    //endregion


    //region ============================== Units and assignments ==============
    /**
     * Loads the units available to the user from the server and keeps them.
     * @return a copy of the loaded units, or an empty list for SOS-only users or on failure
     */
    suspend fun refreshAvailableUnits(): List<UnitDescriptor> {
        // SOS-only users never query the server and get an empty list, and the stored list is left
        // as it was.
        val copy: List<UnitDescriptor> = if (PermissionProfileResolver().isSosOnly()) {
            emptyList()
        } else {
            JMCoroutines.withContext {
                val uriString = UriComposer()
                        .appendPath("units/DynamicQuery/json/#org/#org")
                        .appendQueryParameter("IsEnabled", "true")
                        .appendQueryParameter("DispatchFilterPolicy", "1")
                        .appendQueryParameter("Profile", "UnitsClientQuery")
                        .build()
                        .toString()

                val response: HttpRetcode = HttpTransceiver().get(uriString)
                // On failure the stored list keeps its previous contents and the caller gets an
                // empty list.
                if (response.isSuccess) {
                    dataLock.writeLock().lock()
                    val copy = try {
                        // The body must be an object with a "Units" array, as UnitsFromServer maps it.
                        availableUnitsList = Gson().fromJson(response.data, UnitsFromServer::class.java).units
                        ArrayList<UnitDescriptor>(availableUnitsList)
                    } finally {
                        dataLock.writeLock().unlock()
                    }

                    Log.d(LOG_TAG, "found ${copy.size}unit(s)")
                    copy
                } else {
                    emptyList()
                }
            }
        }

        return copy
    }


    /**
     * @return the descriptor of the unit the user is assigned to, or null if it is not among the available units
    */
    fun currentUnit(): UnitDescriptor? {
        return findUnitDescriptor(ConfigurationStore.instance.userDetails.unitId)
    }


    /**
     * Looks up the available units, guarded by [dataLock], for the unit with the given id.
     * @return Found descriptor, or null, if the unitId is null or has not been found
    */
    private fun findUnitDescriptor(unitId: Long?): UnitDescriptor? {
        var assignedUnit: UnitDescriptor? = null

        if (unitId != null) {
            dataLock.readLock().lock()

            // availableUnits takes the read lock again. ReentrantReadWriteLock lets a thread that
            // already holds the read lock acquire it again.
            assignedUnit = availableUnits.firstOrNull { it.unitId == unitId }

            dataLock.readLock().unlock()
        }

        return assignedUnit
    }


    /**
     * Assignment of the unit the user has selected.
     * An invalid or unknown unit un-assigns the user.
     * @param unitId
     */
    fun setUnit(unitId: Long?): HttpRetcode {
        val ctx = this.contextRef.get()
        if (ctx != null) {
            val userId = ConfigurationStore.instance.userId
            val descriptor = findUnitDescriptor(unitId)
            val unitName = descriptor?.unitName

            // Assigning needs a non-null, non-negative id found among the loaded units with a
            // non-empty name. A null or unknown id sends the un-assign request instead.
            val assignUnit = unitId != null &&
                                 unitId >= 0 &&
                                 descriptor != null &&
                                 unitName != null && unitName.isNotEmpty()
            val verb = if (assignUnit) {"Units/AssignUser/json/#org/#org"} else {"Units/UnAssignUser/json/#org/#org"}
            val uriString = UriComposer().appendPath(verb).toString()

            val postData =
                    if (assignUnit) {
                        JsonBuilder("UserId" to userId, "UnitId" to unitId, "isPartOfUnit" to true)
                    } else {
                        JsonBuilder("UserId" to userId, "IsPartOfUnit" to false)
                    }
                    .toString()

            val response = HttpTransceiver().post(uriString, postData)
            // Stored user details change only after the server accepts the request. unitId -1,
            // unitUserId -1 and an empty name mark no unit.
            if (response.isSuccess) {
                dataLock.writeLock().lock()
                var userDetails = ConfigurationStore.instance.userDetails
                if (assignUnit) {
                    userDetails.unitName = descriptor?.unitName ?: ""
                    userDetails.unitId = unitId ?: -1L
                    userDetails.unitUserId = descriptor?.unitUserId ?: -1
                } else {
                    // User is explicitly un-assigned from a unit. Mark it as so
                    userDetails.unitName =""
                    userDetails.unitId = -1L
                    userDetails.unitUserId = -1
                }

                ConfigurationStore.instance.setUserDetails(ctx, userDetails, true)
                dataLock.writeLock().unlock()
            }

            return response
        }

        return HttpRetcode(CaughtException("No Context"))
    }
    //endregion


    //region ============================== Scheduling ==========================
    /**
     * Schedules the wake-up alarm for a return to online or to active location,
     * or cancels it when the time is not in the future.
     *
     * @param whatTime - The time at which the return must be done.
     */
    private fun scheduleReturnFromSomething(whatTime: Long,
                                            requestId: Int,
                                            savedReturnTimeKey: String,
                                            reason: String) {
        var event: Event
        val ctx = contextRef.get()
        val alarmManager = if (ctx != null)
                                   ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                               else {
                                   null
                               }

        // Without a context or an AlarmManager nothing is stored, cancelled or announced.
        if (alarmManager != null) {
            val alarmIntent = pendingIntentForWakeupAction(whatTime, requestId, reason)
            // Only a time strictly after now is scheduled. -1, 0 or any past time cancels the
            // alarm and removes the stored key, which is how callers clear a return.
            if (whatTime > TimeCalc.currMs()) {

                alarmManager.cancel(alarmIntent)
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager,
                                                        AlarmManager.RTC_WAKEUP,
                                                        whatTime,
                                                        alarmIntent)
                Log.v(LOG_TAG,
                      "Scheduled wakeup with AlarmManager in " + TimeCalc.msTo(whatTime) / 1000
                              .toFloat() + "Sec = " +
                              Date(whatTime))

                Prefs.write(contextRef.get(), savedReturnTimeKey, whatTime)
                event = Event.SCHEDULED_RETURN_FROM_SOMETHING
            } else {
                alarmManager.cancel(alarmIntent)
                Prefs.clean(contextRef.get(), savedReturnTimeKey)
                event = Event.SCHEDULED_RETURN_FROM_SOMETHING
            }

            eventRegistrar.call(event, true)
        }
    }

    /**
     * Builds the intent that starts the ShellService wake-up action at the given time
     *
     * @param when - Time to wake up at
     * @param requestId - Request code of the pending intent
     * @param reason Reason to be pushed inside parameter
     * @return the intent that will be handled by the service
     */
    private fun pendingIntentForWakeupAction(`when`: Long,
                                             requestId: Int,
                                             reason: String): PendingIntent {
        val intent = Intent(contextRef.get(), ShellService::class.java)
                .setAction(ShellService.WAKE_UP_ACTION)
                .putExtra(WAKE_UP_DEADLINE_EXTRA, `when`)
                .putExtra(REASON_ID_EXTRA, reason)
                .putExtra("WakeyClassExtra", MusWakingHandle::class.java.name)
        // FLAG_UPDATE_CURRENT keeps one pending intent per request code and replaces its extras,
        // so the deadline and reason always match the latest schedule.
        return PendingIntent.getService(contextRef.get(), requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }


    //endregion


    /**
     * Actions to be performed when coming back to online mode:
     * clears a fixed location and a scheduled return from offline, then shows the matching notifications.
     */
    private fun onReturnToOnline() {
        // Both flags are read before the clearing below, because clearFixedLocation and the -1
        // assignment reset what they read. Only a positive stored offline-return time counts as
        // having gone offline.
        val hadEverWentOffline = returnFromOfflineTime > 0
        val hasReturnedFromFixedPos = fixedLocation != null
        if (hasReturnedFromFixedPos) {
            // byUser is false here because the level is already ONLINE; true would set it again.
            clearFixedLocation(false)
        }
        if (hadEverWentOffline) {
            returnFromOfflineTime = (-1).toLong()
        }

        // Notifications are built on the main thread. The mute flag is consumed only when an
        // offline return was pending; otherwise it stays set until the next such return.
        JobManager.runMain(Runnable {
            contextRef.get()?.let { ctx ->
                val notifications = NotificationsWrapper(ctx)
                if (hasReturnedFromFixedPos) {
                    notifications.showReturnedToActiveLocationNotification()
                }
                if (hadEverWentOffline) {
                    notifications.showReturnedToOnlineNotification(!muteReturnToOnlineNotification)
                    muteReturnToOnlineNotification = false
                }
            }
        })
    }
    //endregion
}
