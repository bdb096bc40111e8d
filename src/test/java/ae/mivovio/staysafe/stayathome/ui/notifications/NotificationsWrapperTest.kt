/*
 * Drives NotificationsWrapper against Robolectric's shadowed NotificationManager and reads back
 * what was posted under the tag "incident" and the incident's id. The first test posts a NEW
 * incident and then an UPDATE for the same id, and checks the actions on each. The second posts an
 * incident and a message sharing one id, then removes by that id and checks that only the message
 * remains.
 */
package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData

import android.app.NotificationManager
import android.content.Context

import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsWrapperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadow, not the real manager, lets the tests look up a posted notification by tag and id
     * and count what is still posted.
     */
    private val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * incidentId becomes the notification id, which is why the lookups below use 7 and 9.
     */
    private fun incident(id: Long) = VerbosePNData().apply { incidentId = id; tagNumber = 102 }

    @Test
    fun aNewIncidentOffersAcceptEnRouteAndRejectAnUpdateDoesNot() {
        NotificationsWrapper(context).newIncidentNotification(incident(7), NotificationsWrapper.IncidentUpdateType.NEW)
        assertEquals(3, manager.getNotification("incident", 7).actions.size)

        NotificationsWrapper(context).newIncidentNotification(incident(7), NotificationsWrapper.IncidentUpdateType.UPDATE)
        // Posting again under the same tag and id replaces the earlier notification, so a null
        // action list shows the UPDATE replaced the three-action one rather than adding beside it.
        assertEquals(null, manager.getNotification("incident", 7).actions)
    }

    @Test
    fun removingAnIncidentLeavesTheMessageWithTheSameId() {
        val wrapper = NotificationsWrapper(context)
        wrapper.newIncidentNotification(incident(9), NotificationsWrapper.IncidentUpdateType.NEW)
        wrapper.newMessageNotification(VerbosePNData().apply { testId = 9 })

        wrapper.removeNotification(9L)

        assertEquals(null, manager.getNotification("incident", 9))
        // A count of 1 means removeNotification(9L) took away only the incident, and the message
        // posted with id 9 is still there.
        assertEquals(1, manager.size())
    }
}
