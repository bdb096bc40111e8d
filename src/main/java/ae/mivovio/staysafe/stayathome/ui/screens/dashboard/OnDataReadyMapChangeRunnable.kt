/*
 * Redraws all map markers from freshly fetched data. Existing markers are cleared, then one marker
 * is added per mobile user, point of interest and incident, each at its coordinates with an icon
 * URL.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.IncidentDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.PoiDescriptor
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.UsersDescriptor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

internal class OnDataReadyMapChangeRunnable(
    private val listener: DashboardV2Fragment.OnDataReadyListener,
    private val incidents: ArrayList<IncidentDescriptor>,
    private val users: ArrayList<UsersDescriptor>,
    private val poiDescriptors: ArrayList<PoiDescriptor>
) : Runnable {
    override fun run() {
        // When the map is not ready yet the data is dropped and no markers change.
        if (listener.fragment.googleMap != null) {
            // Clearing first makes the new set replace the old one, so markers from earlier
            // fetches do not pile up.
            listener.fragment.cleanupMarkers()
            Log.v("Dashboard", "OnMapChange: We got ${incidents.size} incidents, ${users.size} mobile users, ${poiDescriptors.size} poiDescs")
            for (user in users) {
                listener.fragment.addMarker(user.iconUrl, user.latitude, user.longitude)
            }
            for (poi in poiDescriptors) {
                listener.fragment.addMarker(poi.iconUrl, poi.latitude, poi.longitude)
            }
            for (incident in incidents) {
                // Incidents take their icon from the incident kind's URL rather than an icon URL
                // of their own.
                listener.fragment.addMarker(incident.incidentKindUrl, incident.latitude, incident.longitude)
            }
        }
    }
}
