/*
 * Runs two background downloads of dashboard data and hands the parsed results to the
 * DashboardTasksModel singleton: fetchTasks loads the task list, and fetchMapData loads points of
 * interest, incidents and mobile users inside a box given by its north-east and south-west
 * corners. Each kind of fetch has its own flag in the companion object, so the guard is shared by
 * every instance, and a call made while the same kind of fetch is still running is dropped, not
 * queued. The work runs through JobManager.submitOffMain, errors are only logged, and the flag is
 * cleared in finally so that a failed fetch never blocks the next one.
 */
package ae.mivovio.staysafe.stayathome.model.dashboard

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.IncidentDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.PoiDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.UsersDescriptor
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.model.transport.appendUserIdQuery
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.VerboseStopwatch

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches tasks and map data.
 */
class MapDataFetcher(context: Context) {
    companion object {
        private const val LOG_TAG = "MapDataFetcher"

        /**
         * Set by compareAndSet when a task fetch starts and cleared in its finally block, so at
         * most one task fetch runs at a time across all fetcher instances.
         */
        private val fetchingTasks = AtomicBoolean(false)
        private val fetchingMap = AtomicBoolean(false)
    }

    /**
     * Only the application context is kept, because the context is used inside a background job
     * after the calling method has returned.
     */
    private val context: Context = context.applicationContext
    private val chronometer = VerboseStopwatch(LOG_TAG, LOG_TAG)

    fun fetchTasks() {
        // If a task fetch is already in progress this call does nothing, and the caller gets no
        // signal either way.
        if (fetchingTasks.compareAndSet(false, true)) {
            JobManager.submitOffMain(Runnable {
                try {
                    chronometer.log("Starting to fetch tasks")

                    val url = UriComposer()
                            .appendPath("MobileApp/QueryDashboard/json/#org/#org")
                            .appendUserIdQuery("MobileUserId")
                            .toString()

                    val retcode = HttpTransceiver().get(url)
                    // On a non-success response nothing is parsed, so the model keeps whatever
                    // tasks it already had.
                    if (retcode.isSuccess) {
                        chronometer.log("Task fetching done")

                        val descriptors = JsonParser(retcode.dataAsJson).jsonArrayParser("DashboardQueryResponseItems")
                                .asJsonableArrayList(TaskDescriptor::class.java)

                        // The new list is set on the model and then committed with the application
                        // context, both on the background thread.
                        DashboardTasksModel.getInstance()
                                .setTasks(descriptors)
                                .commitTasks(context)
                    }

                } catch (e: Exception) {
                    Log.printStackTrace(e)
                } finally {
                    // Cleared even after an exception, otherwise one failed request would block
                    // every later fetchTasks call.
                    fetchingTasks.set(false)
                }
            })
        }
    }

    fun fetchMapData(neLat: Double, neLon: Double,
                     swLat: Double, swLon: Double) {
        // Same single-fetch rule as fetchTasks, but with its own flag, so a task fetch and a map
        // fetch can run at the same time.
        if (!fetchingMap.compareAndSet(false, true)) {
            return
        }
        JobManager.submitOffMain(Runnable {
            try {
                chronometer.log("Map data fetching started")

                // The corners are sent as Double.toString text, so 25.2 becomes "25.2", and the
                // user id is read straight from ConfigurationStore when the job runs.
                val url = UriComposer()
                        .appendPath("MobileApp/QueryDashboardMap/json/#org/#org")
                        .appendQueryParameter("MobileUserId", ConfigurationStore.getInstance().userId.toString())
                        .appendQueryParameter("NorthEastCornerLat", neLat.toString())
                        .appendQueryParameter("NorthEastCornerLong", neLon.toString())
                        .appendQueryParameter("SouthWestCornerLat", swLat.toString())
                        .appendQueryParameter("SouthWestCornerLong", swLon.toString())
                        .build()
                        .toString()

                val retcode = HttpTransceiver().get(url)
                if (retcode.isSuccess) {
                    chronometer.log("Map data fetching done")

                    // Permissions are checked only after the response has arrived, so they reflect
                    // the profile at that moment rather than when the request was sent.
                    val canSeeIncidentsInMap = PermissionProfileResolver().canSeeIncidentsInMap()
                    val canSeeUsersInMap = PermissionProfileResolver().canSeeUsersInMap()

                    val jsonParser = JsonParser(retcode.dataAsJson)
                    val poisDescriptors = jsonParser.jsonArrayParser("Pois")
                            .asJsonableArrayList(PoiDescriptor::class.java)
                    // Without the permission the incident array is never read, and an empty list
                    // is passed to the model instead.
                    val incidentDescriptors = if (canSeeIncidentsInMap) {
                        jsonParser.jsonArrayParser("DashboardIncidents")
                                .asJsonableArrayList(IncidentDescriptor::class.java)
                    } else {
                        ArrayList()
                    }
                    val numOfIncidents = if (canSeeIncidentsInMap) {
                        // Yields -1 when the count key is missing from the response, whereas a
                        // user without the incident permission always gets 0.
                        jsonParser.parseInt("NumOfIncidentsInArea", -1)
                    } else {
                        0
                    }
                    val usersDescriptors = if (canSeeUsersInMap) {
                        jsonParser.jsonArrayParser("DashboardMobileUsers")
                                .asJsonableArrayList(UsersDescriptor::class.java)
                    } else {
                        ArrayList()
                    }

                    // All four values are set on the model before a single commitMap call, so they
                    // are committed together.
                    DashboardTasksModel.getInstance()
                            .setPois(poisDescriptors)
                            .setDashboardIncidents(incidentDescriptors)
                            .setDashboardMobileUsers(usersDescriptors)
                            .setIncidentsInYourArea(numOfIncidents)
                            .commitMap(context)

                }

            } catch (e: Exception) {
                Log.printStackTrace(e)
            } finally {
                // Cleared in finally so that an exception or a failed request still allows the
                // next map fetch.
                fetchingMap.set(false)
            }
        })
    }
}
