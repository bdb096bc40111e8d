package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildCompatibility
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.applanga.android.Applanga

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import java.util.Locale

/**
 * The first activity to be loaded and run from the outside, mostly to figure out where to run the app (login, hub, ...)
 */
class SplashActivity: AppCompatActivity() {

    /** The bundle as filled from the launching intent's query parameters and extras */
    private var bundle: Bundle? = null

    /**
     * Entry point of the activity; goes to the panic screen if needed, otherwise starts the app.
     * @param savedInstanceState The bundle saved to reviive the activity if startet by the system.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(LOG_TAG, "Starting $LOG_TAG")

        // The panic check runs only for logged-in users, and before setContentView, so in panic
        // the splash layout is never shown.
        if (LifeCycleShell.loggedInCriterion(this)) {
            PanicModel.getInstance(this)?.let { model ->
                if (model.isInPanic) {
                    startPanicActivity()
                    finish()
                    return
                }
            }
        }

        // Portrait is requested only once the activity is known to stay.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_splash)

        Log.setContext(this)

        // Load the bundle from outside
        bundle = fillBundleWithQueryFromOutside(intent)

        startTheApp()
    }

    /**
     * Start again with the bundle taken from the new intent.
     *
     * @param intent The new intent - may be null, then the call is not performed
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent keeps the previous bundle and starts nothing.
        if (intent != null) {

            bundle = fillBundleWithQueryFromOutside(intent)

            startTheApp()
        }
    }

    /**
     * Start/resume the app
     */
    private fun startTheApp() {
        launchUI {

            // Logged-in users wait 100 ms before the spinner shows, others 500 ms; delay suspends
            // the coroutine instead of blocking the main thread.
            delay(if (LifeCycleShell.loggedInCriterion(this@SplashActivity)) 100L else 500L)

            findViewById<ProgressBar>(R.id.splash_progress).visibility = View.VISIBLE

            // An install that no version of this app has marked may hold a legacy app's login:
            // importing it signs the user in, so the hub opens instead of the login screen.
            if (!LifeCycleShell.loggedInCriterion(this@SplashActivity) && !BuildCompatibility.isCompatible(this@SplashActivity)) {
                withContext(Dispatchers.IO) { BuildCompatibility.migrateFromLegacy(applicationContext) }
            }

            selectAndStartTheApp()
        }
    }

    /**
     * Loads an intent filling a new bunle with parameters from outside
     *
     * @param intent The intent to process
     * @return The filled bundle, which never is null
     */
    private fun fillBundleWithQueryFromOutside(intent: Intent?) : Bundle {
        val resultBundle = Bundle()

        if (intent != null) {
            // Load intent unless launched from history; extract URI and the bundle if any - extras override URI data
            var intentExtraBundle: Bundle? = null
            var uri: Uri? = null
            // A launch from recents replays the old intent, so its data and extras are ignored to
            // keep an earlier deep link from being handled twice.
            if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                uri = intent.data
                intentExtraBundle = intent.extras
            }

            if (uri != null) {
                for (key in uri.queryParameterNames) {
                    val queryValue = uri.getQueryParameter(key)
                    if (!queryValue.isNullOrEmpty()) {
                        // Missing or empty values are dropped; values are lowercased with the
                        // default locale, keys are kept as given.
                        resultBundle.putString(key, queryValue.lowercase(Locale.getDefault()))
                    }
                }
            }

            if (intentExtraBundle != null) {
                // Moving the data to our bundle
                resultBundle.putAll(intentExtraBundle)
            }
        }

        return resultBundle

    }

    /**
     * Create the activity's menu
     *
     * @param menu The empty menu to be filed by us
     * @return True to display the menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

      val localizedInflater = Applanga.getMenuInflater(Applanga.getMenuInflater(this, menuInflater))
      localizedInflater.inflate(R.menu.menu_splash, menu)
      Applanga.localizeMenu(localizedInflater, R.menu.menu_splash, menu)

      return true
    }

    /**
     * Handle the selection from the menu
     *
     * @param item The item, which was selected
     * @return true if the event was consumed
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Displays or hides the spinner thing
     * @param show Pass true to show the spinner
     */
    private fun setSpinner(show: Boolean) {
        JobManager.runMain(Runnable {
            findViewById<ProgressBar>(R.id.progressView).visibility = if (show) View.VISIBLE else View.GONE
        })
    }

    /**
     * Start the panic activity
     */
    private fun startPanicActivity() {

        val lifeCycleShell = LifeCycleShell.getInstance()

        // The boot sequence runs and the panic shell is set up before the panic activity starts.
        lifeCycleShell.createSequence(this, SequenceType.BOOT).also {
            LifeCycleShell.getInstance().runSequence(it)
        }

        PanicShell.getInstance(this).initIfNeeded(this)

        Intent(this, PanicActivity::class.java).also {
            startActivity(it)
        }

    }

    /**
     * Select the actual activity to launch, start it and finish this one
     */
    private fun selectAndStartTheApp() {

      fun Intent.withBundle(): Intent {
        // The extra is attached only when the bundle holds something, so targets get no
        // LaunchBundleExtra for a plain launch.
        return if (bundle != null && !bundle!!.isEmpty) putExtra("LaunchBundleExtra", bundle) else this
      }

        setSpinner( false)

        if (LifeCycleShell.loggedInCriterion(this)) {
            // CLEAR_TOP with SINGLE_TOP reuses a running hub and drops activities above it, rather
            // than stacking a second hub.
            ScreenFactory.goToHubActivityIntent(this)
                    .withBundle()
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .also {
                      // Only this logged-in path allows auto SOS.
                      ScreenFactory.setCanStartAutoSos(it, true)
                      startActivity(it)
                      finish()
                    }
        } else {

            // Not logged in:
            // - wipe all prefs
            // - register the version
            // and then run the login activity
            Prefs.obliterateAll(this)
            BuildCompatibility.markCurrentVersion(this)

            Intent(this, LoginActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .withBundle()
                    .also {
                startActivity(it)
                finish()
            }
        }

        Log.v(LOG_TAG, "Leaving $LOG_TAG")
    }

  override fun attachBaseContext(newBase: Context) {
    // Wrapping the base context routes resource strings through Applanga's localization.
    super.attachBaseContext(Applanga.wrap(newBase))
  }

  companion object {
    private const val LOG_TAG = "SplashActivity"
  }
}
