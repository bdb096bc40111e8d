package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.ui.screens.LoginActivity
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.BackendServer
import java.util.concurrent.TimeUnit

/**
 * The job tests' shared run of the app (a JUnit rule): starts the backend stand-in on 443 before each test and
 * stops it after; [login] and [signIn] go from the app's own start (SplashActivity) through the login form as a
 * user types it, with the server field set to the stand-in.
 */
class AppRun : ExternalResource() {
    lateinit var backend: BackendServer

    override fun before() { backend = BackendServer.start(443) }
    override fun after() { backend.stop() }

    /** Idles the main looper for [ms], with real time passing for the app's worker threads. */
    fun idle(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
    }

    /**
     * Robolectric only records the services the app starts: this runs them (one instance per service class, as
     * Android keeps it) for [ms], the commands already recorded and those they lead to.
     */
    fun runServices(ms: Long = 1000) {
        val app = RuntimeEnvironment.getApplication()
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                services.getOrPut(type.name) { Robolectric.buildService(type).create() }.withIntent(intent).startCommand(0, 1)
            }
            idle(100)
        }
    }
    private val services = HashMap<String, ServiceController<out Service>>()

    /** Signs out through the app's own logout, which resets its singletons (they outlive a test in this JVM). */
    fun signOut() {
        LifeCycleShell.instance.shutdownSystem(RuntimeEnvironment.getApplication(), false, "test over")
        repeat(100) { if (LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) return; runServices(100) }
    }

    /** Idles until [from] starts an activity, for at most [seconds]. */
    fun nextStarted(from: Activity, seconds: Int = 20): Intent? {
        repeat(seconds * 10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shadowOf(from).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    /** Builds, creates and resumes the activity that [intent] names. */
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /** Starts the app, fills in and sends the login form; the login screen and what it started next, if anything. */
    fun login(user: String, password: String): Pair<LoginActivity, Intent?> {
        // Android starts the manifest's content providers (Firebase's start-up provider among them) with the app; Robolectric doesn't
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toLogin = nextStarted(splash)
        assertEquals(LoginActivity::class.java.name, toLogin?.component?.className)
        val login = open(toLogin!!) as LoginActivity
        login.findViewById<TextView>(R.id.login_advanced).performClick()
        login.findViewById<EditText>(R.id.customRegionEdit).setText("localhost")
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<TextView>(R.id.login_send_button).performClick()
        return login to nextStarted(login)
    }

    /** Signs in through the login form and opens the hub it leads to. */
    fun signIn(user: String = "dana", password: String = "secret1"): MainActivity {
        val (_, next) = login(user, password)
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        return open(next!!) as MainActivity
    }
}
