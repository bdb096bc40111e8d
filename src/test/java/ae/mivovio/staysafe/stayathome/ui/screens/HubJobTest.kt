/*
 * Holds the hub helpers that LockPatternJobTest also uses: the name on top of the back stack, the
 * side menu's captions as rendered, and a tap by caption. The test grants location before signing
 * in, then checks the first screen and the permission prompt. It goes on to check the menu's exact
 * items, moving between screens by menu, back and settings, and the two kinds of launch intent
 * that open a given screen.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screen on top of the hub's back stack. */
internal fun MainActivity.topScreen(): String? =
    supportFragmentManager.run { if (backStackEntryCount == 0) null else getBackStackEntryAt(backStackEntryCount - 1).name }

/** The captions of the side menu's items, as it shows them. */
internal fun ListView.captions(): List<String> =
    (0 until adapter.count).map { adapter.getView(it, null, this).findViewById<TextView>(R.id.nav_menu_row_text).text.toString() }

/** Taps the side menu's item with [caption]. */
internal fun ListView.tap(caption: String) {
    // Captions are rendered through the adapter on each call; indexOf gives -1 for a missing
    // caption, and the assertion then reports the captions that are there.
    val position = captions().indexOf(caption)
    assertTrue("no $caption in ${captions()}", position >= 0)
    // The position is passed both as the position and as the row id.
    performItemClick(adapter.getView(position, null, this), position, position.toLong())
}

/** The hub's side menu, its launch intents, permission prompts and back. */
@RunWith(RobolectricTestRunner::class)
class HubJobTest {
    @get:Rule val app = AppRun()

    @Test fun sideMenuAndLaunchIntentsOpenTheirScreens() {
        // With location already granted, the hub's last prompt is the one for the rest it needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val hub = app.signIn()
        // DASHBOARD is expected as the first screen after sign-in.
        assertEquals(ScreenNames.DASHBOARD.name, hub.topScreen())
        // lastRequestedPermission holds only the latest request; since location is already
        // granted, that request is expected to be the one for camera and audio.
        val requested = shadowOf(hub).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.toString(), requested.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))

        val menu = hub.findViewById<ListView>(R.id.nav_view_list)
        // The whole list is compared, so any added, missing or reordered item fails the test.
        assertEquals(listOf(R.string.home, R.string.drawer_sos, R.string.map, R.string.report, R.string.messages, R.string.assetLookupName, R.string.pttChannels, R.string.escortMe, R.string.logout).map { hub.getString(it) },
            menu.captions())
        menu.tap(hub.getString(R.string.messages))
        app.idle(500)
        assertEquals(ScreenNames.MESSAGES.name, hub.topScreen())
        // Back pops MESSAGES off the stack and leaves DASHBOARD on top.
        hub.onBackPressed()
        app.idle(500)
        assertEquals(ScreenNames.DASHBOARD.name, hub.topScreen())

        hub.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        app.idle(500)
        assertEquals(ScreenNames.SETTINGS.name, hub.topScreen())

        // A bundle under "LaunchBundleExtra" carrying an "incidentid" is expected to open the
        // RESPONDER screen.
        val toIncident = Intent(hub, MainActivity::class.java).putExtra("LaunchBundleExtra", Bundle().apply { putString("incidentid", "501") })
        val opened = app.open(toIncident) as MainActivity
        app.idle(500)
        assertEquals(ScreenNames.RESPONDER.name, opened.topScreen())

        // GO_TO_SCREEN_ACTION takes the screen's enum name in SCREEN_NAME_EXTRA.
        val goTo = Intent(hub, MainActivity::class.java).setAction(MainActivity.GO_TO_SCREEN_ACTION)
            .putExtra(MainActivity.SCREEN_NAME_EXTRA, ScreenNames.PROFILE.name)
        val profile = app.open(goTo) as MainActivity
        app.idle(500)
        assertEquals(ScreenNames.PROFILE.name, profile.topScreen())
    }
}
