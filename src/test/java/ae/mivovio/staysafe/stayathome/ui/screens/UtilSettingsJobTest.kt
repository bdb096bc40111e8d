/*
 * Opens the utility settings the way a user does, from the side menu's settings and the row
 * labelled with that screen's name. It checks each control against the state it drives: the Flic
 * grab round trip through an activity result, the permanent notification switch against
 * LifeCycleSettings and the service call it triggers, and the headset switch against
 * PttHeadphoneSupportMechanism. A second test checks that tech support logs exactly one line about
 * the messenger under the Intercom tag.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttHeadphoneSupportMechanism
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleSettings
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.flic.FlicWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The utility settings (Flic button, permanent notification, PTT headset) and the tech-support chat. */
@RunWith(RobolectricTestRunner::class)
class UtilSettingsJobTest {
    @get:Rule val app = AppRun()

    @Test fun grabsAFlicButtonAndTogglesThePermanentNotification() {
        val hub = app.signIn()
        hub.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        app.idle(500)
        val list = hub.findViewById<ListView>(R.id.settingsList)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == hub.getString(ScreenNames.UTIL_SETTINGS.nameId) }
        list.performItemClick(null, position, position.toLong())
        app.idle(500)
        assertEquals(ScreenNames.UTIL_SETTINGS.name, hub.topScreen())

        val flic = hub.findViewById<View>(R.id.settingsGrabFlic)
        assertEquals(View.VISIBLE, flic.visibility)
        flic.performClick()
        val grab = shadowOf(hub).nextStartedActivityForResult
        assertEquals(FlicWrapper.GRAB_ACTION, grab.intent.action)
        // The grab's result comes back as RESULT_OK with a button id, and that id must end up in
        // FlicWrapper.grabbedButtonId.
        shadowOf(hub).receiveResult(grab.intent, Activity.RESULT_OK, Intent().putExtra(FlicWrapper.BUTTON_ID_EXTRA, "flic-7"))
        assertEquals("flic-7", FlicWrapper.grabbedButtonId)

        val permanent = hub.findViewById<Switch>(R.id.settingsTogglePermanentNotification)
        val was = LifeCycleSettings.showRunningMan(hub)
        assertEquals(was, permanent.isChecked)
        permanent.performClick()
        assertEquals(!was, LifeCycleSettings.showRunningMan(hub))
        // generateSequence pops started services until the queue returns null. The toggle must
        // have started the shell service with NOP_ACTION somewhere among them.
        assertTrue(generateSequence { shadowOf(hub.application).nextStartedService }.any { it.action == ShellService.NOP_ACTION })

        // The headset switch shows for users who may use push-to-talk, as dana may, with the setting as it stands.
        val headset = hub.findViewById<Switch>(R.id.settingsToggleHeadphoneStartsPtt)
        assertEquals(View.VISIBLE, headset.visibility)
        assertEquals(PttHeadphoneSupportMechanism.shouldBeActive(hub), headset.isChecked)
    }

    @Test fun techSupportOpensTheIntercomMessengerForTheUser() {
        val hub = app.signIn()
        val support = hub.findViewById<View>(R.id.sideMenuBottomPartSupport)
        assertEquals(View.VISIBLE, support.visibility)
        support.performClick()
        app.idle(300)
        val said = ShadowLog.getLogsForTag("Intercom").map { it.msg }
        assertEquals(listOf("The messenger of workspace intercom-app-local for user 101 is a hosted service, not reachable here"),
            said.filter { it.startsWith("The messenger") })
    }
}
