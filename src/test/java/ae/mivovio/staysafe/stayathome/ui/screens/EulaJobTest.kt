/*
 * Each test builds a fresh EulaActivity and clicks one button. It returns the stored
 * UserAcceptedEula preference paired with the class of the next started activity. Accept must
 * store true and open MainActivity; decline must store false and return to SplashActivity.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The EULA's buttons record the answer and go on to the hub or back to the start. */
@RunWith(RobolectricTestRunner::class)
class EulaJobTest {
    private fun answer(button: Int): Pair<Boolean, String?> {
        val eula = Robolectric.buildActivity(EulaActivity::class.java).setup().get()
        eula.findViewById<Button>(button).performClick()
        // The default of false means a missing preference reads as not accepted; if nothing was
        // started, the class is null and the pair no longer matches.
        return Prefs.read(eula, "UserAcceptedEula", false) to shadowOf(eula).nextStartedActivity?.component?.className
    }

    @Test fun acceptGoesToTheHub() {
        assertEquals(true to MainActivity::class.java.name, answer(R.id.eulaAccept))
    }

    @Test fun declineGoesBackToTheStart() {
        assertEquals(false to SplashActivity::class.java.name, answer(R.id.eulaReject))
    }
}
