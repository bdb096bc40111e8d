/*
 * Checks that signing in starts PTT and logging out ends it. The check looks at three things: the
 * PTT model's login flag, the SDK client's current user, and whether the PttServer holds a push
 * token for the app's PTT user ptt-101.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import io.wellanor.wellanorSdk.WellaNorClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.PttServer

/** After sign-in the app starts PTT (voice service, Firebase push token, the SDK's login); logging out ends it. */
@RunWith(RobolectricTestRunner::class)
class PttStartJobTest {
    @get:Rule val app = AppRun()
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    @Test fun signInStartsPttAndLogOutEndsIt() {
        PttRun.prepareDevice()
        val hub = app.signIn()
        PttRun.startPtt(app)
        assertTrue(PttModel.getInstance().isAlreadyLoggedIn())
        assertEquals("dana@ptt.example.org", WellaNorClient.getInstance().currentUser?.email)
        // startPtt waits only for the login flag, not for the push token, so a second of idling
        // comes before the token is checked.
        app.idle(1000)
        assertTrue(ptt.hasPushToken("ptt-101"))

        PttRun.logOut(app, hub)
        // await does not fail on timeout, so the token's removal is asserted again right after it.
        PttRun.await(app) { !ptt.hasPushToken("ptt-101") }
        assertFalse(ptt.hasPushToken("ptt-101"))
        assertFalse(PttModel.getInstance().isAlreadyLoggedIn())
    }
}
