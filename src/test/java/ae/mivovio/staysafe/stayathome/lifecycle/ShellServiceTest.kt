/*
 * Starts ShellService directly with the refresh-configurations action while no user is signed in.
 * It then checks that the service stopped itself and that the REFRESH_CONFIG completion listener
 * never fired.
 */
package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShellServiceTest {
    /** With nobody signed in an action runs no sequence and the service stops itself. */
    @Test fun refusesActionsWhenNobodyIsSignedIn() {
        var ran = false
        // The flag flips only if a REFRESH_CONFIG sequence completes.
        LifeCycleShell.registerForCompleteSequence(SequenceType.REFRESH_CONFIG) { ran = true }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShellService::class.java).setAction(ShellService.REFRESH_CONFIGURATIONS_ACTION)
        val service = Robolectric.buildService(ShellService::class.java, intent).create().startCommand(0, 1).get()
        // The main looper is advanced and the thread then sleeps, giving work on other threads
        // time to show before the checks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        Thread.sleep(500)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ran)
    }
}
