/*
 * Checks which side-menu entries show for given permission grants and organisation configuration
 * values. menuFor writes a user with the listed grants and the given configuration rows into the
 * configuration store, inflates the hub layout in a fresh activity, and lets SideNavMenuManager
 * fill its navigation view. It then maps each shown caption back to its string resource id, so
 * tests compare ids in menu order. It also keeps the support view of the menu it built in a field,
 * so a test reads the state of its most recent menuFor call.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.sidenav

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.OrgConfigData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions.PermissionIds
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.ui.screens.captions
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import android.app.Application
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Which side-menu items a user's permissions and the organisation's configuration show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SideNavMenuManagerTest {
    /**
     * Set by each menuFor call, so it holds the support block of the menu built last; because it
     * is lateinit, reading it before any call throws.
     */
    private lateinit var support: View

    /**
     * With no grants and no configs this gives the baseline menu; each configs entry becomes one
     * JSON row, e.g. mapOf(13 to "0") gives [{"ConfigurationId":13,"ConfigurationValue":"0"}].
     */
    private fun menuFor(vararg granted: PermissionIds, configs: Map<Int, String> = emptyMap()): List<Int> {
        val store = ConfigurationStore.restoreAndGet(RuntimeEnvironment.getApplication())
        // Only the listed permissions are set granted; every other permission keeps the default of
        // a new UserDetails.
        store.userDetails = UserDetails().apply { userId = 7; orgId = 5; granted.forEach { permissions.setGranted(it.id, true) } }
        store.orgConfigs = OrgConfigData(JSONArray(configs.map { (k, v) -> JSONObject().put("ConfigurationId", k).put("ConfigurationValue", v) }))
        // setup() takes the activity through create, start and resume before the hub layout
        // replaces its content.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(R.layout.activity_hub)
        val navigationView = activity.findViewById<NavigationView>(R.id.nav_view)
        // The navigator callback and the item click listener do nothing, since these tests read
        // only what populate puts into the view, not what a click does.
        SideNavMenuManager(activity, Navigators(activity) { _, _, _ -> }).populate(navigationView, AdapterView.OnItemClickListener { _, _, _, _ -> })
        support = navigationView.findViewById(R.id.sideMenuBottomPartSupport)
        val shown = navigationView.findViewById<ListView>(R.id.nav_view_list).captions()
        // Every item the menu may show must be listed here: a caption that matches none of these
        // makes first throw NoSuchElementException and fails the test.
        val all = listOf(R.string.home, R.string.drawer_sos, R.string.callEmergencyNumber, R.string.map, R.string.report, R.string.incidents,
            R.string.messages, R.string.assetLookupName, R.string.pttChannels, R.string.escortMe, R.string.debug, R.string.logout)
        // Matching by caption text keeps the order in which the menu shows its items, so the
        // expected lists must follow menu order, not grant order.
        return shown.map { caption -> all.first { activity.getString(it) == caption } }
    }

    @Test fun rolesShowTheirItems() {
        assertEquals(listOf(R.string.home, R.string.logout), menuFor())
        // These four grants together add exactly four items between home and logout.
        assertEquals(listOf(R.string.home, R.string.drawer_sos, R.string.map, R.string.report, R.string.messages, R.string.logout),
            menuFor(PermissionIds.isSosRoleEnabled, PermissionIds.isSupervisorPermission, PermissionIds.isAbleToSeeReporter, PermissionIds.isViewMessagesPermission))
        assertEquals(listOf(R.string.home, R.string.assetLookupName, R.string.pttChannels, R.string.logout),
            menuFor(PermissionIds.isSearchOnlyInUserPolygonsAssets, PermissionIds.isAllowedToUsePttInMobile))
    }

    /**
     * Incidents needs the responder role together with the journal grant, and escort needs
     * showEscortOnSideMenu together with the SOS role, which also adds its own SOS item.
     */
    @Test fun itemsThatNeedTwoGrantsShowOnlyWithBoth() {
        assertEquals(listOf(R.string.home, R.string.logout), menuFor(PermissionIds.isResponderRoleEnabled))
        assertEquals(listOf(R.string.home, R.string.incidents, R.string.logout), menuFor(PermissionIds.isResponderRoleEnabled, PermissionIds.isAllowedToSeeJournal))
        assertEquals(listOf(R.string.home, R.string.logout), menuFor(PermissionIds.showEscortOnSideMenu))
        assertEquals(listOf(R.string.home, R.string.drawer_sos, R.string.escortMe, R.string.logout), menuFor(PermissionIds.showEscortOnSideMenu, PermissionIds.isSosRoleEnabled))
    }

    @Test fun organisationConfigsAddTheCallDropTheLogoutAndShowSupport() {
        // These two configuration rows together add the emergency call item and leave logout out
        // of the menu.
        assertEquals(listOf(R.string.home, R.string.callEmergencyNumber), menuFor(configs = mapOf(130 to "+15550199", 13 to "0")))
        // This support view belongs to the menu built on the line above, where configuration 140
        // is unset.
        assertEquals(View.GONE, support.visibility)
        menuFor(configs = mapOf(140 to "1"))
        assertEquals(View.VISIBLE, support.visibility)
    }
}
