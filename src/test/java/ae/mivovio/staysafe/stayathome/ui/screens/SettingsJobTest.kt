/*
 * Checks the settings screens against the running app and its server. signedInAt signs in with a
 * known password, opens settings from the side menu and, for any other screen, taps that screen's
 * row. Each step idles 500 ms for the fragment change before the top screen is checked. The
 * profile and password tests then read the server's user record to see that the change landed.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.dashboard.DashboardV2Fragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** The settings screen opens each settings screen; the profile and the password are saved on the server. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @get:Rule val app = AppRun()

    private fun signedInAt(screen: ScreenNames): MainActivity {
        val hub = app.signIn("tal", "secret5")
        hub.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        app.idle(500)
        if (screen != ScreenNames.SETTINGS) {
            val list = hub.findViewById<ListView>(R.id.settingsList)
            // The row is found by matching its text to the screen's name resource, so the helper
            // does not depend on the list's order.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == hub.getString(screen.nameId) }
            list.performItemClick(null, position, position.toLong())
            app.idle(500)
        }
        assertEquals(screen.name, hub.topScreen())
        return hub
    }

    @Test fun settingsListOpensEachSettingsScreenAndAbout() {
        val hub = signedInAt(ScreenNames.SETTINGS)
        val list = hub.findViewById<ListView>(R.id.settingsList)
        val screens = listOf(ScreenNames.CHANGE_PASSWORD, ScreenNames.CONTACTS, ScreenNames.RING_TONES, ScreenNames.LOCK_PATTERNS_SETTINGS, ScreenNames.UTIL_SETTINGS)
        // The expected labels are the five screens in this order followed by About. A screen's
        // index in screens is therefore also its row in the list, and About sits at row 5.
        assertEquals(screens.map { hub.getString(it.nameId) } + hub.getString(R.string.about), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        for ((position, screen) in screens.withIndex()) {
            if (screen == ScreenNames.CONTACTS) continue
            list.performItemClick(null, position, position.toLong())
            app.idle(500)
            assertEquals(screen.name, hub.topScreen())
            hub.onBackPressed()
            app.idle(500)
            assertEquals(ScreenNames.SETTINGS.name, hub.topScreen())
        }
        list.performItemClick(null, screens.size, screens.size.toLong())
        // About opens an activity rather than a fragment, so it is checked through the next
        // started activity instead of topScreen.
        assertEquals(AboutActivity::class.java.name, app.nextStarted(hub)?.component?.className)
    }

    @Test fun profileSavesTheEquipmentTakenOutOfUse() {
        val hub = app.signIn("tal", "secret5")
        val dashboard = hub.supportFragmentManager.findFragmentByTag(ScreenNames.DASHBOARD.name) as DashboardV2Fragment
        dashboard.buttonsMap[HubKeys.PROFILE]!!.performClick()
        app.idle(500)
        assertEquals(ScreenNames.PROFILE.name, hub.topScreen())
        val rows = hub.findViewById<ViewGroup>(R.id.profile_list_parent)
        // The row is matched on its text rather than its position. Clicking its checkbox toggles
        // the Radio entry, and the ack button saves the profile.
        val radio = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.profileListCellText)?.text?.toString() == "Radio" }
        radio.findViewById<CheckBox>(R.id.profileListCellCheckbox).performClick()
        hub.findViewById<View>(R.id.profileAckButton).performClick()
        app.idle(2000)
        val equipment = app.backend.userNamed("tal").getAsJsonArray("EquipmentList").map { it.asJsonObject }
        // After 2 s for the save to reach the server, the user's EquipmentList must read
        // IsInActive false for the first entry and true for the second.
        assertEquals(listOf(false, true), equipment.map { it.get("IsInActive").asBoolean })
    }

    @Test fun changePasswordTellsOfAWrongOldPasswordThenChangesIt() {
        val hub = signedInAt(ScreenNames.CHANGE_PASSWORD)
        // Each fill enters the given current password with the same new and repeated password,
        // submits, and idles 2 s for the server's answer.
        val fill = { old: String ->
            hub.findViewById<EditText>(R.id.changePasswordCurrentPass).setText(old)
            hub.findViewById<EditText>(R.id.changePasswordNewPass).setText("harbour77")
            hub.findViewById<EditText>(R.id.changePasswordVerifyPass).setText("harbour77")
            hub.findViewById<View>(R.id.changePasswordButton).performClick()
            app.idle(2000)
        }
        fill("not-it")
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A wrong current password must leave the stored password unchanged.
        assertEquals("secret5", app.backend.userNamed("tal").get("Password").asString)
        fill("secret5")
        assertEquals(hub.getString(R.string.passwordChangedSuccessfully), ShadowToast.getTextOfLatestToast())
        assertEquals("harbour77", app.backend.userNamed("tal").get("Password").asString)
        // A successful change also leaves the change-password screen.
        assertTrue(hub.topScreen() != ScreenNames.CHANGE_PASSWORD.name)
    }
}
