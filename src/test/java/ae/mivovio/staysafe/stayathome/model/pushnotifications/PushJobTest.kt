package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: pushes reach the app through its FCM receiver and the shell service. */
@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    @get:Rule val app = AppRun()

    @Test fun testPushAfterSignInReachesTheApp() {
        val start = System.currentTimeMillis()
        app.signIn()
        app.idle(15000)
        assertTrue(CommunicationMonitor.lastPushTs >= start)
    }
}
