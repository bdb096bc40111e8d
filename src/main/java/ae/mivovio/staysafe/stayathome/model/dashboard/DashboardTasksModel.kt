package ae.mivovio.staysafe.stayathome.model.dashboard

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleRegistrar
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.IncidentDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.PoiDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.UsersDescriptor
import ae.mivovio.staysafe.stayathome.model.storage.FileStorage
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.os.Bundle

import org.json.JSONArray

/**
 * A model to hold tasks and map data that the dashboard should see.
 *
 * Once the data is committed, it is stored for the next time
 * that the application is launched, and the listeners are
 * notified to commit the data to the UI.
 *
 *  Stored data that is younger than two days can be read back
 *  with loadData, in which case the registrars are notified.
 */
class DashboardTasksModel private constructor() {

    /**
     * A callback listener to update the UI of changes in the
     * data set.
     */
    interface OnDataReadyListener {
        fun onTasksChange(tasks: ArrayList<TaskDescriptor>)
        fun onMapChange(dashboardIncidents: ArrayList<IncidentDescriptor>?, dashboardMobileUsers: ArrayList<UsersDescriptor>?, pois: ArrayList<PoiDescriptor>?)
    }

    /**
     * The actual tasks
     */
    @get:Synchronized
    val tasks: ArrayList<TaskDescriptor> = ArrayList()
    /**
     * A list of points of interest to show on the map
     */
    private val pois: ArrayList<PoiDescriptor> = ArrayList()

    //Additional data for the map
    private var dashboardMobileUsers: ArrayList<UsersDescriptor> = ArrayList()
    private var dashboardIncidents: ArrayList<IncidentDescriptor> = ArrayList()

    /**
     * Access to the storage for the tasks and their components
     */
    private var fileStorage: FileStorage? = null

    /**
     * A simple callback that holds a listener to notify when there's
     * on task change notification
     */
    private val registrar = Registrar()

    /**
     * Total number of Users
     */
    @get:Synchronized
    val usersCount: Int
        get() {
            // This counts every user marker except our own. For example, 5 markers that include
            // ours give 4.
            var sum = 0
            val yourUserId = ConfigurationStore.getInstance().userId
            for (mobileUser in dashboardMobileUsers) {
                //We should ignore our own marker
                if (mobileUser.userId == yourUserId) continue
                sum++
            }
            return Math.max(0, sum)
        }

    /**
     * Total number of Incidents
     */
    fun getIncidentsCount(): Int {
        // The area count is clamped to the range 0 to the number of incident markers. For example,
        // 7 with 4 markers gives 4, and -2 gives 0.
        return Math.min(Math.max(0, incidentsInYourArea), dashboardIncidents.size)
    }

    /**
     * Sets a list of new tasks to use for the next iterations
     *
     * @param newItems new task list
     */
    @Synchronized
    fun setTasks(newItems: List<TaskDescriptor?>): DashboardTasksModel {
        // This replaces the whole list and drops null entries, so [a, null, b] becomes [a, b].
        // Listeners are not told until commitTasks runs.
        tasks.clear()
        for (newItem in newItems) {
            if (newItem == null) continue
            tasks.add(newItem)
        }
        return this
    }

    /**
     * Commits any changes in the tasks to the UI using the context
     * to store tasks data if needed.
     *
     * @param context a view context
     */
    @Synchronized
    fun commitTasks(context: Context): DashboardTasksModel {
        Log.v(LOG_TAG, "Committing tasks following server response")
        // Saving happens before notifying so the stored copy matches what listeners receive. The
        // save writes the map data as well, not only the tasks.
        saveData(context)
        registrar.call(tasks)
        return this
    }

    /**
     * Commits any changes in the dashboard-stats to the UI using the context
     * to store data if needed.
     *
     * @param context a view context
     */
    @Synchronized
    fun commitMap(context: Context): DashboardTasksModel {
        Log.v(LOG_TAG, "Committing map following server response")
        saveData(context)
        // The live lists are passed, not copies, so later setters change what listeners already
        // hold.
        registrar.call(dashboardIncidents, dashboardMobileUsers, pois)
        return this
    }

    private var incidentsInYourArea = 0

    @Synchronized
    private fun saveData(context: Context) {
        // Storage is created on the first save or load, and clear resets it so the next access
        // creates it again.
        if (fileStorage == null) {
            fileStorage = FileStorage(context)
        }
        // The current time is written under DATE, and loadData measures the two-day age limit from
        // this value.
        fileStorage!!.writeJson(DATA_FILE,
                JsonBuilder(DATE to System.currentTimeMillis(),
                        TASKS to toJsonArray(tasks),
                        POIS to toJsonArray(pois),
                        USERS to toJsonArray(dashboardMobileUsers),
                        INCIDENTS to toJsonArray(dashboardIncidents)).get())
    }

    /**
     * A null list produces an empty JSON array.
     */
    private fun <T : Jsonable> toJsonArray(items: ArrayList<T>?): JSONArray {
        val jsonArray = JSONArray()
        if (items != null) {
            for (item in items) {
                jsonArray.put(item.toJson())
            }
        }
        return jsonArray
    }

    /**
     * Clears all the content from the tasks store
     */
    @Synchronized
    fun clear(): DashboardTasksModel {
        if (fileStorage != null) {
            fileStorage!!.delete(DATA_FILE)
        }
        fileStorage = null
        tasks.clear()
        pois.clear()
        dashboardMobileUsers.clear()
        dashboardIncidents.clear()
        return this
    }

    /**
     * Loads any tasks that are stored into memory. Loading occurs synchronously and will take time.
     *
     * @param context a valid view context
     * @return this, or null when nothing is stored
     */
    @Synchronized
    fun loadData(context: Context): DashboardTasksModel? {
        if (fileStorage == null) {
            fileStorage = FileStorage(context)
        }
        val json = fileStorage!!.readJson(DATA_FILE)
        // An empty JSON object is treated the same as a missing file, and both return null.
        val data = if (json != null && json.length() > 0) json else null
        if (data == null) {
            return null
        }
        // Data is loaded only when it is less than 172800000 ms old (2 × 24 × 60 × 60 × 1000).
        // Older data returns this without loading anything or notifying.
        val parser = JsonParser(data)
        //First get the date
        val timeCreated = parser.lng(DATE, -1L)
        //Only use data that was stored within the last two days
        if (TimeCalc.msSince(timeCreated) < 172800000L) {
            //Gets the tasks
            populateWithArray(parser.jsonArrayParser(TASKS), tasks, TaskDescriptor::class.java)
            populateWithArray(parser.jsonArrayParser(POIS), pois, PoiDescriptor::class.java)
            populateWithArray(parser.jsonArrayParser(USERS), dashboardMobileUsers, UsersDescriptor::class.java)
            populateWithArray(parser.jsonArrayParser(INCIDENTS), dashboardIncidents, IncidentDescriptor::class.java)
            Log.v(LOG_TAG, "reading from cache")
            // Both commit calls save again, so a successful load rewrites the file with a new
            // DATE, and the two-day age limit starts over.
            commitMap(context)
            commitTasks(context)
        }
        return this
    }

    /**
     * This replaces the points of interest without notifying anyone; commitMap publishes the
     * change.
     */
    @Synchronized
    fun setPois(pois: List<PoiDescriptor>): DashboardTasksModel {
        this.pois.clear()
        this.pois.addAll(pois)
        return this
    }

    /**
     * Sets the markers for MobileUsers
     */
    @Synchronized
    fun setDashboardMobileUsers(dashboardMobileUsers: List<UsersDescriptor>): DashboardTasksModel {
        // This replaces the user markers without notifying anyone; commitMap publishes the change.
        this.dashboardMobileUsers.clear()
        this.dashboardMobileUsers.addAll(dashboardMobileUsers)
        return this
    }

    /**
     * Sets the markers for Incidents
     */
    @Synchronized
    fun setDashboardIncidents(dashboardIncidents: List<IncidentDescriptor>): DashboardTasksModel {
        this.dashboardIncidents.clear()
        this.dashboardIncidents.addAll(dashboardIncidents)
        return this
    }

    /**
     * The raw value is stored here and clamped only when getIncidentsCount reads it.
     */
    fun setIncidentsInYourArea(incidentsInYourArea: Int): DashboardTasksModel {
        this.incidentsInYourArea = incidentsInYourArea
        return this
    }

    /**
     * Sets a callback that will listen to changes in the data set.
     *
     * @param onTasksListener the callback to notify
     */
    fun setOnTasksListener(onTasksListener: OnDataReadyListener) {
        // All listeners share the single DATA_READY_EVENT key, so every registered listener
        // receives both task and map callbacks.
        registrar.register(DATA_READY_EVENT, onTasksListener)
    }

    private val lifeCycleListener: LifeCycleRegistrar.LifeCycleListener = object : LifeCycleRegistrar.LifeCycleListener {
        override fun onEvent(event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.MarkDone) {
            // Shutdown clears the data and drops the singleton before markDone reports that this
            // listener is finished.
            shutdown()
            markDone.done()
        }
    }

    //adds the life cycle listener
    init {
        // Every new instance registers its own listener, and shutdown unregisters it.
        LifeCycleShell.registrar.register(lifeCycleListener)
    }

    /**
     * The target collection's contents are replaced by the parsed items, and those same items are
     * returned.
     */
    private fun <T : Jsonable> populateWithArray(jsonArrayParser: JsonArrayParser, jsonableItems: MutableCollection<T>, actualType: Class<T>): Collection<T> {
        val items = jsonArrayParser.asJsonableArrayList(actualType)
        jsonableItems.clear()
        jsonableItems.addAll(items)
        return items
    }

    private inner class Registrar : WeakRegister<OnDataReadyListener>() {
        fun call(tasks: ArrayList<TaskDescriptor>) {
            for (listener in getCallees(DATA_READY_EVENT)) {
                listener.onTasksChange(tasks)
            }
        }

        /**
         * Here pois is non-null, while the listener interface accepts a null value.
         */
        fun call(dashboardIncidents: ArrayList<IncidentDescriptor>?, dashboardMobileUsers: ArrayList<UsersDescriptor>?, pois: ArrayList<PoiDescriptor>) {
            for (listener in getCallees(DATA_READY_EVENT)) {
                listener.onMapChange(dashboardIncidents, dashboardMobileUsers, pois)
            }
        }
    }

    companion object {
        /**
         * The name of the file to store in the internal cache for the tasks
         */
        private const val DATA_FILE = "DashboardTasksStore"

        /**
         * The name of the event to notify when we have data ready
         */
        private const val DATA_READY_EVENT = "DataReady"

        /**
         * Common tag for the log
         */
        private const val LOG_TAG = "DashboardModel"
        //
        // The various keys that are written into the cache
        //
        /**
         * the date as a long when the storage was first written into
         */
        private const val DATE = "Date"
        private const val POIS = "Pois"
        private const val TASKS = "Tasks"
        //Properties for the map
        private const val USERS = "users"
        private const val INCIDENTS = "incidents"

        /**
         * The singleton instance of this class
         */
        @Volatile
        private var instance: DashboardTasksModel? = null

        /**
         * Gets a unique instance of the tasks model
         *
         * @return a valid tasks model
         */
        fun getInstance(): DashboardTasksModel {
            // An existing instance is returned without the lock, so a listener called under the
            // instance's lock never waits on shutdown, which holds this lock while it clears.
            instance?.let { return it }
            synchronized(this) {
                // After shutdown this creates a fresh, empty instance that registers its lifecycle
                // listener again.
                if (instance == null) {
                    instance = DashboardTasksModel()
                }
                return instance!!
            }
        }

        /**
         * Gets called at when the entire application is shutting down to clean
         * up the model data.
         */
        @Synchronized
        fun shutdown() {
            // The stored file is deleted and the in-memory lists are emptied before the listener
            // is removed and the singleton is dropped.
            if (instance != null) {
                instance!!.clear()
                LifeCycleShell.registrar.unregister(instance!!.lifeCycleListener)
            }
            instance = null
        }
    }
}
