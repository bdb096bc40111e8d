/*
 * Signs in, opens the hub's UPDATE screen and picks the second status in the grid. It types a free
 * text, sends it, and then reads the user's stored record from app.backend. The record must hold
 * StatusId 2 and the typed text.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.widget.EditText
import android.widget.GridView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub's UPDATE screen sends the chosen status with the text the user adds. */
@RunWith(RobolectricTestRunner::class)
class DynamicStatusJobTest {
    @get:Rule val app = AppRun()

    @Test fun sendsAStatusWithItsText() {
        val hub = app.signIn()
        // Gives the sign-in's background work three seconds before navigating.
        app.idle(3000)
        hub.navigators.goToScreen(ScreenNames.UPDATE)
        app.idle(500)
        // single() fails if there is no DynamicStatusFragment or more than one.
        val screen = hub.supportFragmentManager.fragments.filterIsInstance<DynamicStatusFragment>().single().view!!
        val grid = screen.findViewById<GridView>(R.id.statusUpdateGrid)
        repeat(50) { if (grid.adapter.count < 2) app.idle(200) }   // the statuses the setup fetches
        // Grid position 1 is expected to be sent as StatusId 2, as the assertion below checks; 1
        // is also passed as the row id.
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)   // "Busy" takes a text
        screen.findViewById<EditText>(R.id.statusUpdateFreeText).setText("At the gate")
        screen.findViewById<android.view.View>(R.id.statusUpdateSend).performClick()
        // A long idle so that the send reaches the backend before its record is read.
        app.idle(7000)
        val sent = app.backend.userRecord("dana")!!["DynamicStatus"].asJsonObject
        assertEquals(2, sent["StatusId"].asInt)
        assertEquals("At the gate", sent["UserText"].asString)
    }
}
