package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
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

/** J19: the duty tab takes the user offline; the communication tab tests the keep-alive and the test push. */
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

    private fun android.view.View.allWithId(id: Int): List<android.view.View> =
        if (this.id == id) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allWithId(id) } } ?: emptyList()
}
