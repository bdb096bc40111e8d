package ae.mivovio.staysafe.stayathome.controllers.alertctrl

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import androidx.appcompat.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.View
import android.widget.ExpandableListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Collections

/** A ring tone chosen for high-priority incidents (RingTonesFragment) is what a new incident's alarm plays, with vibration, until the user accepts the incident. */
@RunWith(RobolectricTestRunner::class)
class AlertJobTest {
    @get:Rule val app = AppRun()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun incidentAlarmPlaysTheRingToneChosenForItsPriorityUntilAccepted() {
        // The media player plays what it is given (Robolectric decodes nothing) for [length] ms; the sources and players are noted.
        val played = Collections.synchronizedList(mutableListOf<String>())
        val players = Collections.synchronizedList(mutableListOf<MediaPlayer>())
        var length = 500
        val key = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { source -> played.add(key.get(source) as String); ShadowMediaPlayer.MediaInfo(length, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        app.signIn()
        app.idle(8000)

        // Settings > ring tones: the catalogue comes from the server; pick "Chime" for priority 2 incidents
        val hub = app.open(ScreenFactory.goToScreenIntent(context, ScreenNames.RING_TONES, 0, false, null))
        app.idle(3000)
        val list = hub.findViewById<ExpandableListView>(R.id.ringtoneList)
        list.expandGroup(0)
        app.idle(500)
        // group 0: the incident group, then "all of them", P1, P2 ...
        list.performItemClick(View(context), 3, 0)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, picker.listView.adapter.count)
        picker.listView.performItemClick(View(context), 1, 1)
        app.idle(2000)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(4000)

        // a new incident of priority 2 rings with that tone (a long one, still playing) and vibrates
        played.clear()
        length = 600_000
        app.backend.dispatch(501, "dana")
        app.idle(6000)
        assertTrue(played.toString(), played.any { it.endsWith("/Sounds/2.mp3") })
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.pattern != null || vibrator.milliseconds > 0)

        // the user accepts it from its notification: the alarm stops
        assertTrue(synchronized(players) { players.any { it.isPlaying } })
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("incident", 501).actions[0].actionIntent.send()
        app.idle(4000)
        assertEquals(115, app.backend.incidentStatus(501, "dana"))
        assertTrue("the alarm still plays", synchronized(players) { players.none { it.isPlaying } })
    }
}
