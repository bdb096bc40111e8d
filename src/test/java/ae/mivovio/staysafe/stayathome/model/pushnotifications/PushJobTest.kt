package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The backend's pushes reach the app through its FCM receiver and the shell service, and each type shows or does its part. */
@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    @get:Rule val app = AppRun()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun posted(tag: String, id: Int): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(tag, id)

    @Test fun pushesOfEachTypeReachTheApp() {
        val start = System.currentTimeMillis()
        app.signIn()
        app.idle(8000)
        // the test push that follows the token's registration
        assertTrue(CommunicationMonitor.lastPushTs >= start)

        // 102: a new incident posts its notification with accept / en route / reject and pops up; accept goes to the server
        app.backend.dispatch(501, "dana")
        app.idle(6000)
        val incident = posted("incident", 501)
        assertNotNull(incident)
        assertEquals(3, incident!!.actions.size)
        assertEquals(context.getString(R.string.newIncidentPopupTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // a second incident's notification beside it leaves the first one's accept on the first incident
        app.backend.dispatch(502, "dana")
        app.idle(6000)
        assertNotNull(posted("incident", 502))
        incident.actions[0].actionIntent.send()
        app.idle(4000)
        assertEquals(115, app.backend.incidentStatus(501, "dana"))
        assertEquals(100, app.backend.incidentStatus(502, "dana"))

        // one push at a time: the app runs one push sequence at a time
        // 103: an update of the incident
        app.backend.push("dana", 0, "o", "mmis_103", "mid", "501", "update_type", "10")
        app.idle(4500)
        // 120: a new message
        app.backend.push("dana", 0, "o", "mmis_120", "testid", "900", "testMessage", "Shift change")
        app.idle(4500)
        // 150: an invitation to a PTT group
        app.backend.push("dana", 0, "o", "mmis_150", "ptt_group_name", "Harbour", "ptt_channel_id", "ch-harbour")
        app.idle(2000)
        // unit assignment
        app.backend.push("dana", 0, "o", "mmis_200", "push_type_id", "8", "unit_id", "41", "unit_user_id", "141", "unit_name", "Ambulance 4")
        app.idle(2000)
        // 170: the escort's time is up
        app.backend.push("dana", 0, "o", "mmis_170", "sos_activate_type", "EscortOver")
        app.idle(4500)
        // 700 remote control: refresh the configuration
        var refreshed = false
        LifeCycleShell.registerForCompleteSequence(SequenceType.REFRESH_CONFIG) { refreshed = true }
        app.backend.push("dana", 0, "o", "mmis_700", "action_type", "2")
        app.idle(3000)
        assertEquals(context.getString(R.string.incidentXUpdated, 501L) + ": Medical",
                shadowOf(posted("incident", 501)).contentTitle.toString())
        assertNotNull(posted("message", 900))
        assertNotNull(posted("pttInvitation", "ch-harbour".hashCode()))
        assertNotNull(posted("general", 2))
        assertTrue(refreshed)
        assertEquals(EscortModel.State.EXPIRED, EscortModel.getInstance(context).state)

        // 110: the incident is closed
        app.backend.closeIncident(501)
        app.idle(4000)
        assertEquals(context.getString(R.string.incidentXClosed, 501L), shadowOf(posted("incident", 501)).contentTitle.toString())
        // its popup's OK acknowledges the closure, which the server records on the closed incident
        val closed = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.incidentXClosed, 501L), shadowOf(closed).message.toString())
        closed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle(3000)
        assertEquals(252, app.backend.incidentStatus(501, "dana"))
    }
}
