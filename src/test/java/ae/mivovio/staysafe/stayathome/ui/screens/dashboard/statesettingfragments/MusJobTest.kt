package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import android.Manifest
import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The duty tab takes the user offline, with a scheduled return, and sets unit and mobility; the location tab
 * sets a fixed location with its return, also from a view made anew; the communication tab tests the keep-alive and the test push.
 */
@RunWith(RobolectricTestRunner::class)
class MusJobTest {
    @get:Rule val app = AppRun()

    private inline fun <reified T : Fragment> FragmentManager.find(): T = all(this).filterIsInstance<T>().first()
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private fun serverStatus() = app.backend.userRecord("dana")!!["StatusId"].asInt

    @Test fun offlineFromTheDutyTab() {
        val hub = app.signIn()
        app.idle(3000)
        hub.navigators.toggleMusFragment(MusFragment.MusTabId.DUTY)
        app.idle(1000)
        val duty = hub.supportFragmentManager.find<MusStatusSettingsFragment>()
        duty.view!!.findViewById<TabLayout>(R.id.stateSettingsSwitch).getTabAt(1)!!.select()
        app.idle(2000)
        assertEquals(2, serverStatus())
    }

    /** The communication tab's tests: a keep-alive reaches the server, and so does the request for a test push. */
    @Test fun communicationTests() {
        val hub = app.signIn()
        app.idle(3000)
        hub.navigators.toggleMusFragment(MusFragment.MusTabId.COMMUNICATION)
        app.idle(1000)
        val buttons = hub.supportFragmentManager.find<CommunicationSettingsFragment>().view!!.allWithId(R.id.musCommButton)
        val before = app.backend.userRecord("dana")!!["LastCommunication"]
        app.idle(1100)
        buttons.forEach { it.performClick() }
        app.idle(3000)
        assertNotEquals(before, app.backend.userRecord("dana")!!["LastCommunication"])
        assertTrue(app.backend.wakeupCallsAsked().any { it["WakeupText"].asString.contains("TESTING") })
    }

    /** Fires the return alarm the app scheduled for [reason], as the alarm manager would, and runs the service it starts. */
    private fun fireReturnAlarm(reason: String) {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.getStringExtra(MusScreensModel.REASON_ID_EXTRA) == reason })
        app.runStartedServices()
        app.idle(2000)
    }

    /** Offline with a scheduled return: the return alarm comes back through the shell service and sets the user online. */
    @Test fun offlineWithAScheduledReturn() {
        val hub = app.signIn()
        app.idle(3000)
        hub.navigators.toggleMusFragment(MusFragment.MusTabId.DUTY)
        app.idle(1000)
        hub.supportFragmentManager.find<MusStatusSettingsFragment>().view!!.findViewById<TabLayout>(R.id.stateSettingsSwitch).getTabAt(1)!!.select()
        app.idle(2000)
        hub.supportFragmentManager.find<OfflineSettingsFragment>().view!!.findViewById<CheckBox>(R.id.offlineEffectiveForCheckbox).performClick()
        app.idle(1000)
        assertEquals(2, serverStatus())
        fireReturnAlarm(MusScreensModel.SET_TO_ONLINE)
        assertEquals(1, serverStatus())
    }

    /**
     * The location tab: a saved address as the fixed location, for an hour. The server gets it with the static status
     * and the device's own moves aren't reported; the return alarm sets the location active and live again.
     */
    @Test fun fixedLocationAndItsReturn() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val hub = app.signIn()
        val lm = context.getSystemService(LocationManager::class.java)
        fun moveTo(latitude: Double) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 34.7801; accuracy = 8f; time = System.currentTimeMillis() })
            app.idle(3000)
        }
        fun lastReported() = app.backend.reportedLocations().last()["Latitude"].asDouble
        moveTo(32.0901)
        hub.navigators.toggleMusFragment(MusFragment.MusTabId.LOCATION)
        app.idle(1000)
        // The page's view is made anew (the page detached and attached again), with the same fixed-location block in it.
        val page = hub.supportFragmentManager.find<ActiveLocationFragment>()
        page.parentFragmentManager.beginTransaction().detach(page).commitNow()
        page.parentFragmentManager.beginTransaction().attach(page).commitNow()
        app.idle(1000)
        val block = hub.supportFragmentManager.find<FixedLocationAndReturnFragment>().view!!
        val places = block.findViewById<Spinner>(R.id.musActiveLocationSelectStaticLocationDial)
        places.setSelection(1) // dana's "Home"
        places.onItemSelectedListener!!.onItemSelected(places, null, 1, 1) // as Android calls it when no row view is laid out
        block.findViewById<CheckBox>(R.id.musActiveLocationTimedFixedCheckbox).performClick()
        app.idle(500)
        block.findViewById<android.view.View>(R.id.curtainStaticLocationSendButton).performClick()
        app.idle(2000)
        val me = app.backend.userRecord("dana")!!
        assertEquals(3, me["StatusId"].asInt)
        assertEquals(32.0701, me["LocationLatitude"].asDouble, 1e-6)
        moveTo(32.1101)
        assertEquals(32.0701, lastReported(), 1e-6)
        assertTrue(hub.supportFragmentManager.find<FixedLocationFragment>().isVisible)
        // The return comes later than 10 s after the last readout the app took in (one that young counts as current).
        app.idle(5000)
        fireReturnAlarm(MusScreensModel.SET_TO_ACTIVE_LOCATION)
        assertEquals(1, serverStatus())
        assertEquals(32.1101, lastReported(), 1e-6)
        assertTrue(hub.supportFragmentManager.find<ActiveLocationFragment>().isVisible)
    }

    /** The on-call page: the user joins a unit from its list, found with its search bar, and changes mobility. */
    @Test fun unitAndMobility() {
        val hub = app.signIn()
        app.idle(3000)
        hub.navigators.toggleMusFragment(MusFragment.MusTabId.DUTY)
        app.idle(2000)
        val onCall = hub.supportFragmentManager.find<OnCallSettingsFragment>().view!!
        onCall.findViewById<android.view.View>(R.id.onCallUnitBar).performClick()
        app.idle(1000)
        val unitList = hub.supportFragmentManager.find<MusListFragment<*>>().view!!
        unitList.findViewById<EditText>(R.id.musListFragmentSearchBar).setText("amb")
        val list = unitList.findViewById<ListView>(R.id.musListFragmentList)
        assertEquals(1, list.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0) // "Ambulance 4", the search's only row ("none" heads the full list)
        onCall.findViewById<Spinner>(R.id.onCallMobilitySpinner).setSelection(1) // "Car"
        app.idle(2000)
        val me = app.backend.userRecord("dana")!!
        assertEquals(41, me["UnitID"].asInt)
        assertEquals("Car", me["Mobility"].asString)
    }

    private fun android.view.View.allWithId(id: Int): List<android.view.View> =
        if (this.id == id) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allWithId(id) } } ?: emptyList()
}
