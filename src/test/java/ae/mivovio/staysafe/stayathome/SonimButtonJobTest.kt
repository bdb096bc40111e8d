package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J9: the SOS key held for 2 s opens the app in SOS; a shorter press doesn't. */
@RunWith(RobolectricTestRunner::class)
class SonimButtonJobTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun key(action: String, thenWaitMs: Long) {
        SonimButtonReceiver().onReceive(app, Intent("com.sonim.intent.action.$action"))
        ShadowLooper.idleMainLooper(thenWaitMs, TimeUnit.MILLISECONDS)
    }

    @Test fun heldSosKeyStartsTheAppInSos() {
        key("SOS_KEY_DOWN", 2100)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, started?.component?.className)
        assertEquals("Whenever", started?.data?.getQueryParameter("panic"))
    }

    @Test fun shortSosPressStartsNothing() {
        key("SOS_KEY_DOWN", 500)
        key("SOS_KEY_UP", 2000)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
