/*
 * Signs in through the login screen. A right password reaches the hub with its drawer layout,
 * while a wrong one starts no next activity and sets an error on the password field.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own start routes to the login screen, which signs in against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    @get:Rule val app = AppRun()

    @Test fun signsInAndOpensTheHub() {
        val hub = app.signIn("dana", "secret1")
        assertNotNull(hub.findViewById(R.id.drawer_layout))
    }

    @Test fun wrongPasswordStaysOnLoginWithAnError() {
        // login returns the login screen and the activity it started, or null when none was
        // started.
        val (login, next) = app.login("dana", "wrong")
        assertEquals(null, next)
        assertNotNull(login.findViewById<EditText>(R.id.password).error)
    }
}
