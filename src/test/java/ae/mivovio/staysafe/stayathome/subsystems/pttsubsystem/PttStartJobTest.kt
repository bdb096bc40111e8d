package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import io.wellanor.wellanorSdk.WellaNorClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.PttServer

/** J33: after sign-in the app starts PTT: the voice service, its Firebase token and the SDK's login to the PTT server. */
@RunWith(RobolectricTestRunner::class)
class PttStartJobTest {
    @get:Rule val app = AppRun()
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    @Test fun signedInUserIsLoggedInToPtt() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        PttRun.prepareDevice()
        app.signIn()
        PttRun.startPtt(app)
        app.idle(2000)
        assertTrue(PttModel.getInstance().isAlreadyLoggedIn())
        println("PTTSTATE user=" + WellaNorClient.getInstance().currentUser?.email)
    }
}
