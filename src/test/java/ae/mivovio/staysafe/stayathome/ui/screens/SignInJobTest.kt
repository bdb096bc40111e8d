package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.BackendServer
import java.util.concurrent.TimeUnit

/** J1 and J2: the app's own start routes to the login screen, which signs in against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    private lateinit var backend: BackendServer

    @Before fun startServer() { backend = BackendServer.start(443) }
    @After fun stopServer() { backend.stop() }

    /** Idles the main looper (with real time passing for the app's worker threads) until an activity is started. */
    private fun nextStarted(from: Activity, seconds: Int = 20): Intent? {
        repeat(seconds * 10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shadowOf(from).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun login(user: String, password: String): Pair<LoginActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toLogin = nextStarted(splash)
        assertEquals(LoginActivity::class.java.name, toLogin?.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<TextView>(R.id.login_advanced).performClick()
        login.findViewById<EditText>(R.id.customRegionEdit).setText("localhost")
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<TextView>(R.id.login_send_button).performClick()
        return login to nextStarted(login)
    }

    @Test fun signsInAndLeavesTheLoginScreen() {
        val (_, next) = login("dana", "secret1")
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }

    @Test fun wrongPasswordStaysOnLoginWithAnError() {
        val (login, next) = login("dana", "wrong")
        assertEquals(null, next)
        assertNotNull(login.findViewById<EditText>(R.id.password).error)
    }
}
