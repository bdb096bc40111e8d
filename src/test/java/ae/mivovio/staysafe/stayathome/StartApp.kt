package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.BackendServer
import stubserver.ChatServer
import stubserver.PttServer
import java.util.concurrent.TimeUnit

/**
 * The README's start command: starts the stand-in servers and the app in Robolectric from its launcher
 * activity with its real Application, follows the screens it opens for a few seconds and prints the last
 * one with its visible texts. With -Duser=NAME -Dpassword=SECRET it signs in through the login form (server field
 * set to the stand-in) and prints the hub. Not a test (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = BackendServer.start(Integer.getInteger("stubserver.port", 443))
        PttServer.start(0)
        ChatServer.start(0, backend)
        println("backend stand-in on https://localhost:${backend.port()}")
        // With -Duser and -Dpassword it signs in through the login form as AppRun does, as a user types them.
        val user = System.getProperty("user")
        var activity: Activity = if (user == null) Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            else AppRun().run { login(user, System.getProperty("password", "")).let { (form, next) -> next?.let { open(it) } ?: form } }
        repeat(20) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            // Intents without a component (permission requests, other apps) open no screen of the app.
            val screen = Class.forName(next.component?.className ?: return@repeat).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
        println("screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        backend.stop()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString().orEmpty().ifBlank { v.hint?.toString() }?.let { "${v.javaClass.simpleName}: $it" })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
