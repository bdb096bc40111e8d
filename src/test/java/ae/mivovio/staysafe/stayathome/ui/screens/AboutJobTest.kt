/*
 * Signs in, opens the About screen from the settings list and checks its release and user texts.
 * It then uses the screen's three features in order: refresh, send logs and a five-finger restart.
 * Asynchronous results are waited for by polling app.idle. The restart is checked through the
 * alarm it schedules back to AboutActivity and the process kill that ShadowProcess records, which
 * is cleared at the end.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** The About screen, reached from the signed-in hub's settings: its texts, refresh, send logs, five-finger restart. */
@RunWith(RobolectricTestRunner::class)
class AboutJobTest {
    /**
     * The rule provides signIn, idle, open, nextStarted and backend, which every test below relies
     * on.
     */
    @get:Rule val app = AppRun()

    @Test fun aboutRefreshesSendsLogsAndRestarts() {
        val hub = app.signIn()
        hub.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        app.idle(500)
        val settings = hub.findViewById<ListView>(R.id.settingsList)
        // The last item of the settings list is the one expected to start AboutActivity; if the
        // list is reordered, the cast on the next line fails.
        settings.performItemClick(null, settings.adapter.count - 1, 0)
        // nextStarted gives the intent the hub started, and open launches it and returns the
        // activity.
        val about = app.open(app.nextStarted(hub)!!) as AboutActivity
        val release = about.findViewById<TextView>(R.id.aboutReleaseName)
        assertTrue(release.text.toString(), release.text.contains("1.0.0"))
        assertTrue(about.findViewById<TextView>(R.id.aboutUserName).text.contains("(dana)"))

        // The buttons are found among the Button siblings of aboutBusy and then picked by their
        // text, not by id.
        val buttons = (about.findViewById<View>(R.id.aboutBusy).parent as android.view.ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<Button>() }
        val refresh = buttons.first { it.text == about.getString(R.string.start_refresh_configuration) }
        refresh.performClick()
        assertFalse(refresh.isEnabled)
        // Idles for 200 ms only while refresh is still disabled, for at most 100 rounds, about 20
        // seconds, before the check below.
        repeat(100) { if (!refresh.isEnabled) { app.idle(200) } }
        assertTrue(refresh.isEnabled)

        buttons.first { it.text == about.getString(R.string.start_send_log) }.performClick()
        var chooser = app.nextStarted(about)
        // Skips any other started intents until the chooser comes up; if none comes, chooser is
        // null and the next line fails.
        while (chooser != null && chooser.action != Intent.ACTION_CHOOSER) chooser = app.nextStarted(about)
        // The chooser wraps the share intent in EXTRA_INTENT, and the log attachment is that
        // intent's EXTRA_STREAM.
        assertNotNull(chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM))

        val fingers = Array(5) { MotionEvent.PointerProperties().apply { id = it } }
        val at = Array(5) { MotionEvent.PointerCoords().apply { x = 10f * it; y = 10f } }
        val now = SystemClock.uptimeMillis()
        // A single ACTION_POINTER_DOWN event reporting five pointers, at x 0, 10, 20, 30 and 40
        // with y 10, is what triggers the restart.
        about.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN, 5, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        app.idle(200)
        val alarms = shadowOf(about.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // The restart is scheduled as an alarm whose PendingIntent targets AboutActivity.
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == AboutActivity::class.java.name })
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // ShadowProcess keeps killed pids in shared state, so clearing them stops the kill from
        // showing up in later tests.
        ShadowProcess.clearKilledProcesses()
    }
}
