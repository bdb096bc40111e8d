package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.services.PttVoiceService
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.ui.screens.LoginActivity
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.BackendServer
import java.util.concurrent.TimeUnit

/**
 * The job tests' shared run of the app (a JUnit rule): starts the backend stand-in on 443 before each test and
 * stops it after; [login] and [signIn] go from the app's own start (SplashActivity) through the login form as a
 * user types it, with the server field set to the stand-in. It does the host's part that Robolectric leaves out:
 * while it idles it runs the services the app starts, it hands the app's bind the voice service's binder, creates
 * the manifest's content providers at the start, and signs a user still signed in out after the test and closes the
 * screens it opened.
 */
class AppRun : ExternalResource() {
    lateinit var backend: BackendServer
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private val opened = ArrayList<ActivityController<out Activity>>()

    override fun before() {
        backend = BackendServer.start(443)
        // Android creates the manifest's content providers at the process start; Robolectric doesn't.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // A new process starts with no sequence run and no alert player yet; Robolectric keeps the last test's.
        LifeCycleShell.instance.reset()
        AlertController.getInstance().shutdown()
        // Nor a network monitor: the last test's would wait on a network callback that Robolectric's reset dropped.
        NetworkConnectivityManager.shutdown(RuntimeEnvironment.getApplication())
        // A process keeps one cache folder, FileProvider the roots it first found there; each test here has a new folder.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        MusScreensModel.shutdown() // nor a duty-settings model, which a page closing late in the last logout may have made
        PanicModel.shutdown() // nor an SOS model or shell, which such a page may have made with the last test's app as context
        PanicShell.shutdown()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The app binds the voice service it starts (its only bound service): the bind gets that service's binder, as
        // Android hands it on.
        val context = RuntimeEnvironment.getApplication()
        val voice = Intent(context, PttVoiceService::class.java)
        val service = Robolectric.buildService(PttVoiceService::class.java, voice).create()
        services[PttVoiceService::class.java.name] = service
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PttVoiceService::class.java), service.get().onBind(voice))
    }
    override fun after() {
        // The app's singletons outlive a test in this JVM: a user still signed in signs out, which resets them.
        if (LifeCycleShell.loggedInCriterion(RuntimeEnvironment.getApplication())) signOut()
        // So do its screens: Robolectric leaves them resumed, and their timers would run on into the next test.
        opened.asReversed().forEach { it.close() }
        backend.stop()
    }

    /**
     * Hands each intent the app started a service with to that service, as Android would: each service is created on
     * its first start (again after it stopped itself) and handed every start in turn.
     */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val name = intent.component?.className ?: continue
            var service = services[name]
            if (service == null || shadowOf(service.get()).isStoppedBySelf) {
                service?.destroy()
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                services[name] = service
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Idles the main looper for [ms], with real time passing for the app's worker threads. */
    fun idle(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            runStartedServices()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
    }

    /** Signs out through the app's own logout, which resets its singletons (they outlive a test in this JVM). */
    fun signOut() {
        LifeCycleShell.instance.shutdownSystem(RuntimeEnvironment.getApplication(), false, "test over")
        repeat(100) { if (LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) return; idle(100) }
    }

    /** Idles until [from] starts an activity, for at most [seconds]. */
    fun nextStarted(from: Activity, seconds: Int = 20): Intent? {
        repeat(seconds * 10) {
            runStartedServices()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shadowOf(from).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    /** Builds, creates and resumes the activity that [intent] names. */
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().also { opened += it }.get()

    /** Starts the app, fills in and sends the login form; the login screen and what it started next, if anything. */
    fun login(user: String, password: String): Pair<LoginActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().also { opened += it }.get()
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

    /** The user allows the permissions in the first dialogue [activity] brought up (later asks wait behind it). */
    fun grantAsked(activity: Activity) {
        val ask = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" } ?: return
        val names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        shadowOf(activity.application).grantPermissions(*names)
        activity.onRequestPermissionsResult(ask.requestCode, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Signs in through the login form, opens the hub it leads to and waits, as a user would, for the setup it starts. */
    fun signIn(user: String = "dana", password: String = "secret1"): MainActivity {
        val (_, next) = login(user, password)
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        val hub = open(next!!) as MainActivity
        repeat(300) { if (LifeCycleShell.instance.sequenceNeverCompleted(SequenceType.SETUP)) idle(100) }
        idle(500)
        return hub
    }
}
