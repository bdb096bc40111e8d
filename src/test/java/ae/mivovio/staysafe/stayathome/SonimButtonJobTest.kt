/*
 * Drives Sonim SOS key broadcasts through SonimButtonReceiver and the main looper's clock to check
 * the 2 s hold rule. key() delivers one broadcast and then runs the looper forward, so each
 * press's timing is the sum of the waits given. sosCountdownOpens then follows the started intents
 * from Splash to Main and checks that the panic model is counting down. It aborts the countdown so
 * no SOS goes on.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The SOS key held for 2 s opens the signed-in app in its SOS countdown; a shorter press doesn't, nor does it shorten the next press's hold. */
@RunWith(RobolectricTestRunner::class)
class SonimButtonJobTest {
    @get:Rule val app = AppRun()
    private val application: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The looper is advanced after the broadcast, and that wait is what lets a hold timer posted
     * by the receiver fire or not.
     */
    private fun key(action: String, thenWaitMs: Long) {
        SonimButtonReceiver().onReceive(application, Intent("com.sonim.intent.action.$action"))
        ShadowLooper.idleMainLooper(thenWaitMs, TimeUnit.MILLISECONDS)
    }

    private fun sosCountdownOpens() {
        val toSplash = shadowOf(application).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, toSplash?.component?.className)
        // The splash screen is opened from its intent and must itself start the hub.
        val toHub = app.nextStarted(app.open(toSplash))
        assertEquals(MainActivity::class.java.name, toHub?.component?.className)
        // PanicModel is reached through the opened hub, and its countdown is aborted at once so no
        // SOS follows.
        val panic = PanicModel.getInstance(app.open(toHub!!))!!
        assertEquals(PanicState.COUNTDOWN, panic.state)
        panic.abortCountdown()
    }

    @Test fun heldSosKeyStartsTheSosCountdown() {
        app.signIn()
        key("SOS_KEY_DOWN", 2100)
        sosCountdownOpens()
    }

    @Test fun pressAgainSoonAfterAShortPressNeedsItsOwnHold() {
        app.signIn()
        key("SOS_KEY_DOWN", 500)
        key("SOS_KEY_UP", 500)
        // the first press's 2 s are up 1.1 s into this hold
        key("SOS_KEY_DOWN", 1100)
        // The key went down at 0, up at 500 and down again at 1000, so it is now 2100 ms. A timer
        // left over from the released first press would have fired at 2000, so a splash started
        // here would come from it.
        assertNotEquals(SplashActivity::class.java.name, shadowOf(application).nextStartedActivity?.component?.className)
        // One more second brings the second hold to 2.1 s, past its own 2 s.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        sosCountdownOpens()
    }

    /**
     * Nobody is signed in here. A 500 ms press followed by 2 s of idling must start no activity at
     * all.
     */
    @Test fun shortSosPressStartsNothing() {
        key("SOS_KEY_DOWN", 500)
        key("SOS_KEY_UP", 2000)
        assertNull(shadowOf(application).nextStartedActivity)
    }
}
