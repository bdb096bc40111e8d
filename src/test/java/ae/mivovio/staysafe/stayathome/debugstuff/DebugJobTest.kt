/*
 * Signs in a user with the debug permission and opens the debug list from the side menu. It checks
 * by reflection that every DebugCommands method annotated with DebugEntry has its menuName among
 * the list's captions. It then runs three commands by caption and checks what each opens: a
 * dialogue with 7 entries, the debug error screen with its title and rows, and the permission
 * set-up screen.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.debug.DebugErrorActivity
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.screens.tap
import ae.mivovio.staysafe.stayathome.ui.screens.topScreen
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The debug menu of a user with the debug permission lists the debug commands, which run and open their screens. */
@RunWith(RobolectricTestRunner::class)
class DebugJobTest {
    @get:Rule val app = AppRun()

    @Test fun debugMenuListsItsCommandsAndRunsThem() {
        val hub = app.signIn("tal", "secret5")
        // The intent is taken here so that later nextStarted calls return the screens the debug
        // commands start.
        app.nextStarted(hub) // the lock-pattern set-up this user is asked for
        hub.findViewById<ListView>(R.id.nav_view_list).tap(hub.getString(R.string.debug))
        app.idle(500)
        assertEquals(ScreenNames.DEBUG.name, hub.topScreen())

        val fragment = hub.supportFragmentManager.findFragmentByTag(ScreenNames.DEBUG.name) as DebugListFragment
        val list = fragment.requireView().findViewById<ListView>(R.id.debugList)
        // Each caption is read by inflating its row from the adapter.
        val captions = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.spinnerTextView).text.toString() }
        // Only public methods carrying DebugEntry give entries. containsAll lets the list hold
        // extra rows.
        val entries = DebugCommands::class.java.methods.mapNotNull { it.getAnnotation(DebugEntry::class.java)?.menuName }
        assertTrue(captions.toString(), captions.containsAll(entries))
        // Clicks the row at the caption's index with no view, then idles 300 ms. A caption not
        // found gives index -1.
        val run = { caption: String -> captions.indexOf(caption).let { list.performItemClick(null, it, it.toLong()) }; app.idle(300) }

        run("SOS menu")
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)
        run("Show debug dialogue")
        val error = app.nextStarted(hub)!!
        assertEquals(DebugErrorActivity::class.java.name, error.component?.className)
        val errorScreen = app.open(error)
        // The error screen shows this fixed title and at least one row.
        assertEquals("Testing, testing", errorScreen.findViewById<TextView>(R.id.debugErrorTitleText).text.toString())
        assertTrue(errorScreen.findViewById<RecyclerView>(R.id.debugErrorActivityRecycler).adapter!!.itemCount > 0)

        run("Permission - set up")
        val permissions = app.nextStarted(hub)!!
        assertEquals(DebugPermissionSetupActivity::class.java.name, permissions.component?.className)
        val permissionScreen = app.open(permissions)
        // The permission list must hold more than 40 rows.
        assertTrue(permissionScreen.findViewById<ListView>(R.id.debugPermissionsList).adapter.count > 40)
    }
}
