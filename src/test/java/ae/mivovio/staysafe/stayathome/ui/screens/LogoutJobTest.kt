/*
 * Drives three ways a session ends and checks that each brings the app back to its login screen.
 * The helpers share one pattern: signedIn waits for the service's setup sequence, an action ends
 * the session (a menu tap, a sign-in elsewhere followed by a configuration refresh, or a DISABLE
 * push delivered as a service intent), and backAtLogin steps time in 100 ms slices until the
 * splash screen restarts the app. Both kick-out tests then read the latest dialog for the
 * logged-out message.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Log out from the hub's menu, and the kick-out on HTTP 403 and on a remote-control DISABLE push. */
@RunWith(RobolectricTestRunner::class)
class LogoutJobTest {
    @get:Rule val app = AppRun()

    /** Signs in and lets the background service set up, as the hub starts it. */
    private fun signedIn(): MainActivity {
        val hub = app.signIn()
        // Polls up to 300 times at 100 ms, so at most 30 s of idle time; once setup has completed,
        // the remaining passes do nothing. The kick-out tests need setup done before the service
        // can react to a refresh or a push.
        repeat(300) { if (LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) { app.idle(100) } }
        return hub
    }

    /** Idles, doing the host's part for the services, until the app restarts from its splash screen; the login screen it leads to. */
    private fun backAtLogin(seconds: Int = 30): LoginActivity? {
        repeat(seconds * 10) {
            app.runStartedServices()
            // Each pass pops the next started activity off the queue, so any activity other than
            // the splash screen is dropped. The return leaves backAtLogin itself because repeat is
            // inline. The splash screen is opened, and the activity it starts is taken as the
            // login screen.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component?.className == SplashActivity::class.java.name }?.let {
                return app.open(app.nextStarted(app.open(it))!!) as LoginActivity
            }
            app.idle(100)
        }
        return null
    }

    private fun push(hub: MainActivity, pn: PNData) {
        hub.startService(Intent(hub, ShellService::class.java).setAction(ShellService.ON_PUSH_NOTIFICATION).putExtras(pn.toBundle()))
    }

    private fun kickedAwayMessage() = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()

    @Test fun logoutFromTheMenuEndsTheSession() {
        val hub = app.signIn()
        val menu = hub.findViewById<ListView>(R.id.nav_view_list)
        val row = (0 until menu.adapter.count).first {
            menu.adapter.getView(it, null, menu).findViewById<TextView>(R.id.nav_menu_row_text).text == hub.getString(R.string.logout)
        }
        menu.performItemClick(menu.adapter.getView(row, null, menu), row, row.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = backAtLogin()!!
        assertFalse(app.backend.signedIn("dana"))
        assertTrue(login.findViewById<TextView>(R.id.username).text.isEmpty())
    }

    @Test fun http403KicksOutToLogin() {
        val hub = signedIn()
        app.backend.signInElsewhere("dana")
        hub.startService(Intent(hub, ShellService::class.java).setAction(ShellService.REFRESH_CONFIGURATIONS_ACTION))
        backAtLogin()!!
        assertEquals(hub.getString(R.string.youWereLoggedOutByAnotherDevice), kickedAwayMessage())
    }

    @Test fun disablePushKicksOutOnceTheLoginIsAMinuteOld() {
        val hub = signedIn()
        val disable = PNData().apply { tagNumber = 700; actionType = PNData.RemoteActionType.DISABLE }
        push(hub, disable)
        // Five seconds after setup the login is still under a minute old, so this first DISABLE
        // push must not end the session.
        assertNull(backAtLogin(5))
        // Another 56 s puts the login past a minute (5 + 56 = 61 s at least), so the same push now
        // kicks the user out.
        app.idle(56_000)
        push(hub, disable)
        backAtLogin()!!
        assertEquals(hub.getString(R.string.youWereLoggedOutByAnotherDevice), kickedAwayMessage())
    }
}
