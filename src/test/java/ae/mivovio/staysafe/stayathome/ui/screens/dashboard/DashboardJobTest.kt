package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.HubKeys
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.screens.topScreen
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The dashboard's tasks, its count of open incidents from the map data, and the CMS button. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobTest {
    @get:Rule val app = AppRun()

    @Test fun showsTheDispatchedIncidentAndTheMessageAsTasksAndCountsTheIncidentNearby() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The device stands where the seeded user was last seen, by the incident.
        val locations = context.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.0853; longitude = 34.7818; accuracy = 5f; time = System.currentTimeMillis()
        })
        val hub = app.signIn()
        val dashboard = hub.supportFragmentManager.findFragmentByTag(ScreenNames.DASHBOARD.name) as DashboardV2Fragment
        // The map centres on the first fix its listener hears, and that fix can come before the listener is in: the
        // user taps the map's my-location button.
        (dashboard.childFragmentManager.fragments.single().requireView() as ViewGroup).children.first { it is ImageButton }.performClick()
        app.idle(3000)
        val view = dashboard.requireView()
        // The dispatched incident 501 and the three messages the seed has for dana that she hasn't answered.
        val list = view.findViewById<RecyclerView>(R.id.dashboardTasksList)
        @Suppress("UNCHECKED_CAST") val tasks = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(4, tasks.itemCount)
        // the incident's distance from where the user was last reported (the server's 96.6 m, shown in whole feet on
        // this en-US device: 316 ft)
        val distances = (0 until tasks.itemCount).map { i -> tasks.createViewHolder(list, tasks.getItemViewType(i))
            .also { tasks.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.synopsisListDist).text.toString() }
        assertTrue(distances.toString(), hub.getString(R.string.ft, 316) in distances)
        val camera = dashboard.googleMap!!.cameraPosition.target
        assertEquals(32.0853, camera.latitude, 1e-3)
        assertEquals(hub.getString(R.string.dashboardOpenIncidentsCount, 1), view.findViewById<TextView>(R.id.dashboardCountLine).text.toString())
        assertEquals("3", dashboard.buttonsMap[HubKeys.MESSAGE]!!.findViewById<TextView>(R.id.dashboardButtonBadge).text.toString())
    }

    @Test fun cmsButtonOpensTheCmsPage() {
        val hub = app.signIn("tal", "secret5")
        val dashboard = hub.supportFragmentManager.findFragmentByTag(ScreenNames.DASHBOARD.name) as DashboardV2Fragment
        val cms = dashboard.requireView().findViewById<LinearLayout>(R.id.dashboardToolbar).children.firstOrNull { it.tag == HubKeys.CMS }
        assertNotNull(cms)
        assertEquals("Safety guide", cms!!.findViewById<TextView>(R.id.dashboardButtonText).text.toString())
        cms.performClick()
        app.idle(500)
        assertEquals(ScreenNames.CMS.name, hub.topScreen())
    }
}
