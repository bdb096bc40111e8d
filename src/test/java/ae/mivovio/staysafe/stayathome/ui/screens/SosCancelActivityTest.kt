/*
 * Runs the SOS cancel screen on its own under a plain Application, so the app's own application
 * class is not used, and checks how the screen finishes. A typed password ends it with result code
 * 10 and the password in the Password extra. An empty password keeps it open, and the back button
 * cancels.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import android.app.Activity
import android.app.Application
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SosCancelActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity, already
     * taken through setup.
     */
    private val activity = Robolectric.buildActivity(SosCancelActivity::class.java).setup().get()

    @Test
    fun givenPasswordGoesBackWithResultTen() {
        activity.findViewById<EditText>(R.id.sosCancelPassword).setText("secret")
        activity.findViewById<android.view.View>(R.id.sosCancelConfirmButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(10, shadowOf(activity).resultCode)
        assertEquals("secret", shadowOf(activity).resultIntent.getStringExtra("Password"))
    }

    @Test
    fun emptyPasswordStaysAndBackCancels() {
        activity.findViewById<android.view.View>(R.id.sosCancelConfirmButton).performClick()
        assertFalse(activity.isFinishing)
        activity.findViewById<android.view.View>(R.id.sosCancelBackButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
