/*
 * Shared base for the app bar options menu. Subclasses inflate a layout, and this class filters
 * its items by permission and work state, sends item clicks to MusFragment tabs and keeps the
 * duty, location and connectivity icons current. Construction registers callbacks that invalidate
 * the whole menu when the system state or video state changes. registerForUpdates then attaches a
 * single StatesGauge, which refreshes icons on the main thread as network, location and state
 * events arrive. shutdown is the one place where these registrations are removed and the gauge is
 * dropped.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.menu_configs

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateCallback
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemStateRegistrar
import ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments.MusFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.location.Location
import android.view.Menu
import android.view.MenuItem

abstract class MenuConfig(hostingActivity: Activity, navigators: Navigators) {

    private val systemStateCallback: OnSystemStateChange = OnSystemStateChange()
    protected var hostingActivity: Activity = hostingActivity
    protected var navigators: Navigators = navigators
    /**
     * Single gauge that registerForUpdates creates lazily and shutdown clears; the pending
     * location registration compares against it to find out whether shutdown ran in between.
     */
    private var listener: StatesGauge? = null
    private val videoListener: VideoListener = VideoListener()

    init {
        var systemStateRegistar: SystemStateRegistrar = GlobalCallbackRegistrar.getInstance().getRegister(
            "SystemStateRegistrar", SystemStateRegistrar::class.java
        ) as SystemStateRegistrar
        // These two registrations are undone only by shutdown, and both listeners only call
        // invalidateOptionsMenu.
        systemStateRegistar!!.register("StateChangeEvent", systemStateCallback)
        VideoStateMachine.register(videoListener)
    }

    abstract fun onCreateOptionsMenu(menu: Menu): Boolean

    fun onOptionsItemSelected(item: MenuItem): Boolean {
        // In a passive permission profile every click is consumed without navigating anywhere.
        if (PermissionProfileResolver().isPassive()){
            return true
        }
        // The three status items each toggle their own tab; any other id does nothing here but
        // still returns true.
        when (item.getItemId()) {
            R.id.action_location -> navigators?.toggleMusFragment(
                MusFragment.MusTabId.LOCATION
            )
            R.id.action_communication -> navigators?.toggleMusFragment(
                MusFragment.MusTabId.COMMUNICATION
            )

            R.id.action_status -> navigators?.toggleMusFragment(
                MusFragment.MusTabId.DUTY
            )
            else -> {
            }
        }
        return true
    }

    private fun invalidateOptionsMenu() {
        JobManager.runMain(object : Runnable {
            override fun run() {
                hostingActivity!!.invalidateOptionsMenu()
            }
        })
    }


    /**
     * Menu.removeItem ignores ids that are not in the menu, so both menu layouts can share these
     * checks.
     */
    protected fun removeDisabledItems(menu: Menu) {
        // Logout is hidden during PANIC and also when the organisation config flag check fails;
        // either condition alone removes it.
        if (SystemState.getWorkStatus() == SystemState.WorkStatus.PANIC) {
            menu.removeItem(R.id.action_logout)
        }
        if (!ConfigurationStore.getInstance().orgConfigs.flagCheck(13, true)) {
            menu.removeItem(R.id.action_logout)
        }
        val permissions: PermissionProfileResolver =
            PermissionProfileResolver(ConfigurationStore.getInstance().userDetails)
        if (!permissions.isViewMessagesPermission()) {
            menu.removeItem(R.id.action_messages)
        }
        if (permissions.isSosOrReporterConfiguration()) {
            menu.removeItem(R.id.action_profile)
        }
        // The reporter entry stays only for users with active rescue or reporter permission.
        if (!permissions.isActiveRescuePermission() &&
            !permissions.isReporterPermission()
        ) {
            menu.removeItem(R.id.action_reporter)
        }

    }

    /**
     * Updates icons in place instead of rebuilding the menu, and returns this so it can be chained
     * with registerForUpdates.
     */
    fun setupMenuItemsState(menu: Menu): MenuConfig {
        // When routine communication is not allowed, every item is removed and the icon updates
        // are skipped; the menu stays empty until it is inflated again.
        if (!IncommunicadoManager.canCommunicateOnRoutine(hostingActivity)) {
            menu.clear()
            return this
        }
        var menuItem: MenuItem? = null
        menuItem = menu.findItem(R.id.action_status)
        // findItem returns null when the inflated layout lacks this item, so each update is
        // guarded.
        if (menuItem != null) {
            menuItem.setIcon(resolveAvailabilityIcon())
            menuItem.isVisible = MusScreensModel.canViewDutyMode()
        }
        menuItem = menu.findItem(R.id.action_location)
        if (menuItem != null) {
            menuItem.setIcon(resolveIconForLocation())
        }
        menuItem = menu.findItem(R.id.action_communication)
        if (menuItem != null) {
            menuItem.setIcon(
                if (NetworkConnectivityManager.getInstance(hostingActivity).isNetworkAvailable())
                    R.drawable.connection_on else R.drawable.connection_off
            )
        }
        return this
    }

    private fun resolveAvailabilityIcon(): Int {
        // During shutdown the model is not queried, so the icon falls back to offline.
        if (LifeCycleShell.isShuttingDown()) {
            return R.drawable.status_offline
        }
        val dutyType = MusScreensModel.getInstance(hostingActivity)!!.currentDutyState
        // Only ON_DUTY and ON_CALL get their own icon; a null or any other duty type shows
        // offline.
        if (dutyType != null) {
            when (dutyType) {
                MusScreensModel.DutyType.ON_DUTY -> return R.drawable.status_onduty
                MusScreensModel.DutyType.ON_CALL -> return R.drawable.status_oncall
                else -> {}
            }
        }
        return R.drawable.status_offline
    }

    private fun resolveIconForLocation() : Int {
        // As for the availability icon: the logout has shut the model down and must not bring it back.
        if (LifeCycleShell.isShuttingDown()) {
            return R.drawable.location_black
        }
        val locationType = MusScreensModel.getInstance(hostingActivity)!!.locationReportType
        Log.d(
            "CommHealth",
            if (locationType != null) locationType.name else "- Null -"
        )
        // ACTIVE maps to green, STATIC to blue and NONE to red; a null report type keeps the black
        // icon.
        if (locationType != null) {
            when (locationType) {
                MusScreensModel.LocationReportType.ACTIVE -> return R.drawable.location_green
                MusScreensModel.LocationReportType.STATIC -> return R.drawable.location_blue
                MusScreensModel.LocationReportType.NONE -> return R.drawable.location_red
            }
        }
        return R.drawable.location_black
    }

    /**
     * Synchronized with shutdown and with the pending location callback, so the gauge field is
     * never read and cleared at the same time.
     */
    @Synchronized
    fun registerForUpdates(menu: Menu): MenuConfig {
        // Reuse the existing gauge if one was already created
        val currentListener: StatesGauge = listener ?: StatesGauge(menu).also { listener = it }
        var connectivityMonitor: NetworkConnectivityManager? =
            NetworkConnectivityManager.getInstance(hostingActivity)
        connectivityMonitor!!.addListener(currentListener)
        // Location registration waits for the LocationFacade init promise and is skipped entirely
        // while shutting down.
        if (!LifeCycleShell.isShuttingDown()) {
            LocationFacade.initPromise().runMain(object : Runnable {
                val gauge = currentListener
                override fun run() {
                    synchronized(this@MenuConfig) {
                        // If shutdown cleared the field, or a newer gauge replaced it, before the
                        // promise resolved, this stale gauge is not registered for location
                        // updates.
                        if (listener !== gauge) {
                            return
                        }
                        LocationFacade.get(hostingActivity!!).registerForLocationUpdates(
                            gauge
                        )
                    }
                    Log.d("MenuConfig", "Registered for location")
                }
            })
        }
        var systemStateRegistar: SystemStateRegistrar = GlobalCallbackRegistrar.getInstance().getRegister(
            "SystemStateRegistrar", SystemStateRegistrar::class.java
        ) as SystemStateRegistrar
        // The gauge also gets state change events next to systemStateCallback: the gauge refreshes
        // icons, while the other invalidates the menu.
        systemStateRegistar!!.register("StateChangeEvent", currentListener)
        return this
    }

    @Synchronized
    fun shutdown() {
        LocationFacade.unregisterForLocationUpdates(listener)
        val systemStateRegistar = GlobalCallbackRegistrar.getInstance().getRegister(
            "SystemStateRegistrar", SystemStateRegistrar::class.java
        ) as SystemStateRegistrar
        listener?.also {
            // checkInstance may return null, and in that case the connectivity removal is skipped.
            NetworkConnectivityManager.checkInstance()?.removeListener(it)
            systemStateRegistar.unregister("StateChangeEvent", it)
        }
        systemStateRegistar.unregister("StateChangeEvent", systemStateCallback)
        VideoStateMachine.unregister(videoListener)
        // Clearing the field makes a pending location registration abort and lets the next
        // registerForUpdates build a fresh gauge.
        listener = null

    }

    /**
     * Invalidating makes the activity recreate its options menu, which is when the item filters
     * can change.
     */
    private inner class OnSystemStateChange() : SystemStateCallback {
        override fun onStateChanged(source: Any, eventName: String, status: SystemState.WorkStatus, level: SystemState.PreparednessLevel) {
            invalidateOptionsMenu()
        }
    }

    /**
     * Tied to one Menu; each network, location or state event refreshes that menu's icons through
     * setupMenuItemsState.
     */
    private inner class StatesGauge(val menu: Menu) :
        NetworkConnectivityManager.OnNetworkConnectivityListener, OnLocationListener, SystemStateCallback {
        override fun networkUp() {
            setupMenuItemsStateOnMain(menu)
        }

        override fun networkDown() {
            setupMenuItemsStateOnMain(menu)
        }

        override fun onLocation(location: Location) {
            // Plain location fixes refresh through postMain with a delay argument of 1000, while
            // reported locations refresh right away through runMain.
            JobManager.postMain(
                Runnable { setupMenuItemsState(menu) },
                1000
            )
        }

        override fun onLocationReported(location: Location) {
            Log.d(LOG_TAG, "Location reported")
            setupMenuItemsStateOnMain(menu)
        }

        private fun setupMenuItemsStateOnMain(menu: Menu) {
            JobManager.runMain(object : Runnable {
                override fun run() {
                    setupMenuItemsState(menu)
                }
            })
        }

        override fun onStateChanged(source: Any, eventName: String,  status: SystemState.WorkStatus,
                                    level: SystemState.PreparednessLevel) {
            setupMenuItemsStateOnMain(menu)
        }
    }

    /**
     * Any video state change invalidates the menu so it is rebuilt.
     */
    private inner class VideoListener : VideoStateMachine.VideoStateListener {
        override fun onStateChange(state: VideoState) {
            invalidateOptionsMenu()
        }
    }

    companion object {
        private const val LOG_TAG ="MenuConfig"
    }
}
