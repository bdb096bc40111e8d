/*
 * Builds the hub's SOS intent with the timeout flag set and checks what it carries: MainActivity
 * as its target, panic set to now in its launch params, and PanicRequestByTimeout as true. It also
 * checks that mayStartAutoSos reports false for it.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenFactoryTest {
    @Test
    fun theSosIntentAsksTheHubToStartSosNowAndSaysWhetherATimeoutStartedIt() {
        val intent = ScreenFactory.goToHubActivityWithSosIntent(RuntimeEnvironment.getApplication(), true)

        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("now", ScreenFactory.getLaunchParams(intent)?.getString("panic"))
        assertTrue(intent.getBooleanExtra("PanicRequestByTimeout", false))
        assertFalse(ScreenFactory.mayStartAutoSos(intent))
    }
}
