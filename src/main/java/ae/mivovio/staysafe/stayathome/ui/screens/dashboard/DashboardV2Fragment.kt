/*
 * onCreateView wires each new view: it builds the button bar and the task list, registers a tasks
 * listener with the shared tasks model, submits a background job and asks the map fragment for its
 * map. Results arrive on other threads through the inner listener and handler classes, and each
 * one posts its work to the main thread with JobManager.runMain, reaching the fragment through its
 * fragment property. The mutable fields (googleMap, projection, open, buttonsMap, adapter) are the
 * state these posted tasks share. onResume refreshes the data each time the screen shows.
 * onDestroyView removes the configuration and status registrations, the permission and location
 * listeners, the adapter and the map, so a change to the set-up needs the matching change there.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.dashboard.DashboardTasksModel
import ae.mivovio.staysafe.stayathome.model.dashboard.MapDataFetcher
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.IncidentDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.PoiDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.UsersDescriptor
import ae.mivovio.staysafe.stayathome.model.dynamic_statuses.DynamicStatusesModel
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.location.OnLocationListener
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.HubKeys
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.VerboseStopwatch

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applanga.android.Applanga
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.util.EnumMap

/**
 * The home screen: a bar of buttons to the user's screens, the count of open incidents, a map of
 * incidents, users and points of interest around the user, and the list of tasks (incidents and
 * messages). A button or a task asks the host to navigate through [CustomArgsFragment.SELECT_DASH_ITEM].
 */
class DashboardV2Fragment : CustomArgsFragment() {

    /**
     * onCreateView logs to this stopwatch when the view begins.
     */
    internal val bootChronograph = VerboseStopwatch.collective("Dashboard", "Boot")

    /**
     * Null until the map callback sets it, and null again after onDestroyView; the uses in this
     * class check it first, so map work asked for before the map is ready or after the view is
     * gone does nothing.
     */
    var googleMap: GoogleMap? = null
    /**
     * The visible region last taken from the map. refreshData asks for map data only while it is
     * set, and the location button replaces it.
     */
    internal var projection: Projection? = null
    /**
     * onDestroyView unregisters this listener from the PermissionManager and clears the field.
     */
    internal var onMapPermissionCallback: PermissionManager.Listener? = null
    /**
     * onDestroyView stops its location updates and clears the field.
     */
    internal var locationUpdatesListener: LocationUpdatesListener? = null
    /**
     * Replaced by the result of ButtonsBar.setupKeys; handleBadges looks up the messages button
     * here.
     */
    internal var buttonsMap: EnumMap<HubKeys, View> = EnumMap(HubKeys::class.java)

    /** The count of open incidents in the user's area, as the count line shows it. */
    internal var open = 0

    /**
     * Created in onCreateView and destroyed and cleared in onDestroyView; handleBadges counts 0
     * messages while it is null.
     */
    private var adapter: SynopsisListAdapter? = null
    // The tasks model holds its listeners weakly: the fragment keeps its own.
    private var onDataReady: OnDataReadyListener? = null
    /**
     * Loads the icons for addMarker; the task list gets an ImageCache of its own.
     */
    private var markerCache: ImageCache? = null
    /**
     * Kept as fields so that onDestroyView unregisters the same instances that onCreateView
     * registered.
     */
    private val onConfigChange = OnConfigChangeRunnable()
    private val dynamicStatusChangeHandler = DynamicStatusChangeHandler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no activity the fragment gets no view.
        val activity = activity ?: return null
        bootChronograph.log("Dashboard view begins")
        val view = inflater.inflate(R.layout.dashboard_v2_layout, container, false)
        markerCache = ImageCache(activity, 524288)

        buttonsMap = ButtonsBar(view).setupKeys()

        val tasksAdapter = SynopsisListAdapter(activity, ImageCache(activity, 524288), arrayListOf())
        tasksAdapter.itemSelectedListener = OnTaskSelected()
        adapter = tasksAdapter
        view.findViewById<RecyclerView>(R.id.dashboardTasksList).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = tasksAdapter
        }

        onDataReady = OnDataReadyListener(tasksAdapter).also { DashboardTasksModel.getInstance().setOnTasksListener(it) }
        JobManager.submit(OnCreateViewRunnable(activity))

        // A new map on first creation; a recreated fragment gets its map fragment back by tag
        val mapFragment = childFragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG) as? SupportMapFragment
            ?: SupportMapFragment().also {
                childFragmentManager.beginTransaction().add(R.id.dashboardMapContainer, it, MAP_FRAGMENT_TAG).commit()
            }
        // The map arrives later through SetupMapCallback, so googleMap stays null until then.
        mapFragment.getMapAsync(SetupMapCallback(this, activity))

        // The event name must match the one used to unregister in onDestroyView.
        ConfigurationStore.getInstance().registrar.register("OrgConfigUpdatedEvent", onConfigChange)
        DynamicStatusesModel().register(dynamicStatusChangeHandler)
        // open is a field, so a recreated view shows the last count known, and a first view shows
        // 0.
        setupCountLine(view, open)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first show too, so the data is fetched every time the screen comes back.
        refreshData()
    }

    override fun onDestroyView() {
        ConfigurationStore.getInstance().registrar.unregister("OrgConfigUpdatedEvent", onConfigChange)
        DynamicStatusesModel().unregister(dynamicStatusChangeHandler)
        onMapPermissionCallback?.let { PermissionManager.getInstance().unregister(it) }
        onMapPermissionCallback = null
        LocationFacade.unregisterForLocationUpdates(locationUpdatesListener)
        locationUpdatesListener = null
        adapter?.destroy()
        adapter = null
        // Later posted tasks that check googleMap then leave the map alone.
        googleMap = null
        super.onDestroyView()
    }

    /** Reports a tap on a button (or a task) to the host, which opens the screen of [key]. */
    internal fun callInteraction(key: HubKeys, arguments: Bundle?) {
        // A null bundle becomes an empty one. The key's name is stored under the HubKeys class
        // name and overwrites any value there, so callInteraction(HubKeys.MESSAGE, null) sends a
        // bundle holding only "MESSAGE".
        val parameters = arguments ?: Bundle()
        parameters.putString(HubKeys::class.java.name, key.name)
        callInteractionListener(SELECT_DASH_ITEM, parameters)
    }

    /** Fetches the tasks, and the map data of the visible region once the map has one. */
    internal fun refreshData() {
        // A detached fragment fetches nothing.
        val context = activity ?: return
        MapDataFetcher(context).fetchTasks()
        // Before the map gives a projection, only the tasks are fetched.
        projection?.let { fetchDataForProjection(context, it) }
    }

    internal fun fetchDataForProjection(context: Context?, projection: Projection?) {
        // The fetch runs as a JobManager job; a null context or projection is passed on as it is.
        JobManager.submit(FetchDataForProjectionRunnable(context, projection))
    }

    /**
     * The best known location, or null when none is known yet; then a readout is asked for, and
     * the camera moves to it when it comes.
     */
    internal fun getLocation(context: Context, forceCurrentLocation: Boolean): Location? {
        val location = LocationFacade.get(context).setForceCurrentLocation(forceCurrentLocation).bestLocation()
        if (location == null) {
            // The job gets the application context, so it keeps no reference to the activity.
            JobManager.submit(GetLocationAsyncRunnable(context.applicationContext, OnLocationReady { last ->
                val map = googleMap
                // googleMap is read when the readout arrives, so a map that went away in the
                // meantime is skipped.
                if (last != null && map != null) moveMapCameraToCentre(map, last)
            }))
        }
        return location
    }

    internal fun moveMapCameraToCentre(googleMap: GoogleMap, location: Location) {
        // Map calls belong on the main thread, so the camera move is posted there.
        JobManager.runMain(MoveMapCameraRunnable(location, googleMap))
    }

    internal fun cleanupMarkers() {
        // Clears everything drawn on the map, not only the markers from addMarker.
        googleMap?.clear()
    }

    /** Places the icon at [path] on the map, scaled to 25dp wide; positions off the globe are skipped. */
    internal fun addMarker(path: String?, latitude: Double, longitude: Double) {
        val context = activity ?: return
        val cache = markerCache ?: return
        // For example, a latitude of 91 or a longitude of -181 adds no marker.
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return

        cache.add(path, object : ImageCache.OnBitmapReady {
            override fun onBitmapReady(path: String, bitmap: Bitmap?) {
                // An icon that fails to load adds no marker.
                bitmap ?: return
                val width = PixCalc.dpToPixels(context, 25)
                // The height keeps the icon's aspect ratio with integer division: a 100 by 50
                // bitmap at density 2 gets width 50 and height 50 * 50 / 100 = 25.
                val height = bitmap.height * width / bitmap.width
                val options = MarkerOptions().position(LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false)))
                // The bitmap may come after the map is gone; then nothing is drawn.
                googleMap?.addMarker(options)
            }
        })
    }

    internal fun setupCountLine(view: View?, open: Int) {
        val countLine = view?.findViewById<TextView>(R.id.dashboardCountLine) ?: return
        // The count is formatted into the resource string.
        Applanga.setText(countLine, str(R.string.dashboardOpenIncidentsCount, open))
    }

    /** Shows the count of message tasks on the messages button; no badge when there are none. */
    internal fun handleBadges() {
        val badge = buttonsMap[HubKeys.MESSAGE]?.findViewById<TextView>(R.id.dashboardButtonBadge) ?: return
        val messages = adapter?.messagesCount() ?: 0
        // With no messages the badge is hidden, although its text is still set to 0.
        badge.visibility = if (messages > 0) View.VISIBLE else View.GONE
        Applanga.setText(badge, messages.toString())
    }

    /**
     * The bar of buttons at the top: one per screen the user's permissions allow, and the CMS
     * button when the organisation has one.
     */
    inner class ButtonsBar(val parent: View?) {
        /**
         * Lets code outside the class reach the fragment that owns this bar.
         */
        val fragment: DashboardV2Fragment
            get() = this@DashboardV2Fragment

        fun setupKeys(): EnumMap<HubKeys, View> {
            val map = EnumMap<HubKeys, View>(HubKeys::class.java)
            // Without the toolbar the map stays empty, so handleBadges finds no messages button.
            val container = parent?.findViewById<LinearLayout>(R.id.dashboardToolbar) ?: return map
            // Clears earlier buttons, so a second call does not add them twice.
            container.removeAllViews()
            val resolver = PermissionProfileResolver()
            val keys = arrayListOf<Triple<HubKeys, Int, Int>>()
            if (resolver.isAllowedToSeeJournal()) keys.add(Triple(HubKeys.JOURNAL, R.drawable.incidents, R.string.incidents))
            if (resolver.isReporterPermission()) keys.add(Triple(HubKeys.REPORT, R.drawable.report, R.string.report))
            // The situation button needs the permission and at least one dynamic status.
            if (resolver.shouldShowSituationScreen() && DynamicStatusesModel().getData().isNotEmpty())
                keys.add(Triple(HubKeys.SITUATION, R.drawable.state_on_duty, R.string.situation))
            if (resolver.isViewMessagesPermission()) keys.add(Triple(HubKeys.MESSAGE, R.drawable.messages, R.string.messages))
            if (resolver.isProfilePermission()) keys.add(Triple(HubKeys.PROFILE, R.drawable.user_male, R.string.profile))
            if (resolver.isSosRoleEnabled()) keys.add(Triple(HubKeys.PANIC, R.drawable.emergency, R.string.drawer_sos))

            // Buttons appear in the order of the list above.
            for ((key, icon, caption) in keys) {
                val button = LayoutInflater.from(container.context).inflate(R.layout.dashboard_one_button, container, false)
                button.findViewById<ImageView>(R.id.dashboardButtonImage).setImageResource(icon)
                Applanga.setText(button.findViewById<TextView>(R.id.dashboardButtonText), str(caption))
                button.tag = key
                button.setOnClickListener { callInteraction(key, null) }
                // A width of 0 with weight 1 gives each button an equal share of the bar.
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                // Every button gets the end margin, the last one included.
                params.marginEnd = resources.getDimension(R.dimen.dashboard_buttonGap).toInt()
                container.addView(button, params)
                map[key] = button
            }
            // The CMS button is added in a coroutine on the UI thread, which receives the same map
            // that is returned, so it can add to buttonsMap after this method returns.
            launchUI { addCmsIfNeeded(map) }
            return map
        }
    }

    private inner class OnTaskSelected : SynopsisListAdapter.OnListItemSelectedListener {
        override fun onSelected(index: Int, taskDescriptor: TaskDescriptor?) {
            // A null task does nothing.
            val task = taskDescriptor ?: return
            val ids = ConfigurationStore.getInstance().userIdAndOrgId()
            when (task.type) {
                // The responder arguments are built here with literal keys, while message
                // arguments come from ScreenFactory.
                TaskDescriptor.Type.INCIDENT -> callInteraction(HubKeys.RESPONDER, Bundle().apply {
                    putLong("IncidentIdExtra", task.incidentId)
                    putLong("OrgIdExtra", ids.orgId)
                    putLong("UserIdExtra", ids.userId)
                })
                // Any other task type does nothing.
                TaskDescriptor.Type.MESSAGE -> callInteraction(HubKeys.MESSAGE,
                    ScreenFactory.generateOpenMessageArgumentsBundle(ids.orgId, ids.userId, task.messageId))
                else -> {}
            }
        }
    }

    inner class OnDataReadyListener(val adapter: SynopsisListAdapter) : DashboardTasksModel.OnDataReadyListener {
        val fragment: DashboardV2Fragment
            get() = this@DashboardV2Fragment

        override fun onTasksChange(tasks: ArrayList<TaskDescriptor>) {
            // The model may call from another thread; the list update is posted to the main
            // thread.
            JobManager.runMain(OnDataReadyTasksChangeRunnable(this, tasks))
        }

        override fun onMapChange(
            dashboardIncidents: ArrayList<IncidentDescriptor>?,
            dashboardMobileUsers: ArrayList<UsersDescriptor>?,
            pois: ArrayList<PoiDescriptor>?
        ) {
            // Null lists become empty ones, so the map task always gets three lists.
            JobManager.runMain(OnDataReadyMapChangeRunnable(this, dashboardIncidents ?: arrayListOf(),
                dashboardMobileUsers ?: arrayListOf(), pois ?: arrayListOf()))
            // open is set on the calling thread before the count-line task runs, and that task
            // reads it through fragment.
            open = DashboardTasksModel.getInstance().getIncidentsCount()
            JobManager.runMain(OnDataReadyMapCountLineRunnable(this))
        }
    }

    /** Registered for organisation configuration updates; refreshes the data on the main thread. */
    inner class OnConfigChangeRunnable : Runnable {
        val fragment: DashboardV2Fragment
            get() = this@DashboardV2Fragment

        override fun run() {
            // The refresh is posted to the main thread because the event may be raised on another
            // one.
            JobManager.runMain(ConfigChangeRefreshRunnable(this))
        }
    }

    /** Registered for dynamic status changes, which decide whether the situation button shows. */
    inner class DynamicStatusChangeHandler : Runnable {
        val fragment: DashboardV2Fragment
            get() = this@DashboardV2Fragment

        override fun run() {
            // The button bar work is posted to the main thread, whichever thread reports the
            // change.
            JobManager.runMain(DynamicStatusChangeHandlerRunnable(this))
        }
    }

    /** Moves the location dot and the camera with each location update. */
    inner class LocationUpdatesListener(
        val googleMap: GoogleMap,
        val onLocationChangedListener: LocationSource.OnLocationChangedListener
    ) : OnLocationListener {
        val fragment: DashboardV2Fragment
            get() = this@DashboardV2Fragment

        override fun onLocation(location: Location) {
            // Both the dot and the camera are map calls, so the update runs on the main thread.
            JobManager.runMain(LocationUpdateRunnable(this, location))
        }

        /**
         * Reported locations are ignored; only onLocation moves the map.
         */
        override fun onLocationReported(location: Location) {}
    }

    /**
     * A fun interface, so getLocation can pass a lambda.
     */
    fun interface OnLocationReady {
        fun onLocationReady(location: Location?)
    }

    /** Centres the map on the best known location and refreshes the data; consumes the click. */
    inner class OnRefreshMapLocationButtonClickListener : GoogleMap.OnMyLocationButtonClickListener {
        override fun onMyLocationButtonClick(): Boolean {
            // Returning true consumes the click, so the map does not move by itself even when
            // there is no activity.
            val context = activity ?: return true
            val map = googleMap
            // Asks for the current location rather than a stored one.
            val location = getLocation(context, true)
            if (map != null && location != null) {
                moveMapCameraToCentre(map, location)
                projection = map.projection
            }
            refreshData()
            return true
        }
    }

    companion object {
        /**
         * The tag under which onCreateView adds the map fragment and finds it again after the view
         * is recreated.
         */
        private const val MAP_FRAGMENT_TAG = "DashboardMapFragment"
    }
}
