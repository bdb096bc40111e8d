package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationIntentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

/** The user's state in an incident (en route from the incident notification) reaches the server and comes back. */
@RunWith(RobolectricTestRunner::class)
class IncidentStateJobTest {
    @get:Rule val app = AppRun()

    @Test fun enRouteIsReportedAndKept() {
        val context = RuntimeEnvironment.getApplication()
        app.signIn()
        app.idle(3000)
        context.startService(NotificationIntentFactory(context).createActionIntent(NotificationIntentFactory.Type.EN_ROUTE, 501, true))
        app.idle(3000)
        assertEquals(110, app.backend.incident(501)!!["Users"].asJsonObject["101"].asJsonObject["StatusId"].asInt)
        thread { IncidentDetailsStore.refreshIncidentDetailsSync() }.join()
        assertEquals(110, IncidentDetailsStore[501]?.lastStatusId)
        // the same state twice in a row is not sent again
        assertEquals(false, IncidentStateActions.reportStateUnsafe(context, 501, 110).isSuccess)
        // An incident that a push adds while a refresh waits on the server stays tracked.
        val refresh = synchronized(app.backend) {
            thread { IncidentDetailsStore.refreshIncidentDetailsSync() }.also { Thread.sleep(1000); IncidentDetailsStore.addIfMissing(502, 600) }
        }
        refresh.join()
        assertNotNull(IncidentDetailsStore[502])
    }
}
