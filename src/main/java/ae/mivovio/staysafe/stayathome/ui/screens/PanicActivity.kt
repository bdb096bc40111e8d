/*
 * Hosts the SOS flow by showing either a countdown fragment or a panic fragment, chosen from the
 * panic model's state. onCreate can start a countdown when the launching bundle asks for one, then
 * registers a network listener and reports the activity as up to PanicShell. While the activity is
 * resumed, model state callbacks route into setFragment on the main thread, and currentScreen
 * keeps it from replacing a fragment that already matches. Fragments send user actions back
 * through InteractionCallback, which finishes the activity or controls video through PanicShell,
 * and connectivity changes show or dismiss an alert and stop or restart video.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.AppRefCounter
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.panic.BasePanicStateListener
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class PanicActivity : AppCompatActivity() {

    /**
     * Last screen whose fragment transaction was committed; null until the first successful
     * setFragment and compared against so the same screen is not rebuilt.
     */
    private var currentScreen: Screen? = null
    private val panicStateListener = PanicStateListener()
    /**
     * Handed to each fragment only inside a WeakReference, so the activity keeps the sole strong
     * reference.
     */
    private val interactionCallback = InteractionCallback(this)
    private val hasEverDialed = AtomicBoolean(false)
    private val networkGauge = NetworkGauge()

    private enum class Screen {
        NONE, COUNTDOWN, PANIC
    }



    /**
     * Resolved once per activity instance on first access; the type is nullable, so every caller
     * goes through a null check.
     */
    val panicModel: PanicModel? by lazy {
        PanicModel.getInstance(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hasEverDialed.set(false)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.panic_activity_layout)

        // Filled by createIntentForPanic; a missing bundle or key leaves startWith null.
        val bundle = intent?.getBundleExtra(PARAMETERS_BUNDLE)

        val startWith = bundle?.getString(BEGIN_WITH)

        // Only the countdown value starts a countdown here; otherwise onResume shows whatever the
        // model's state already is. finish() does not return, so the registrations below still run
        // and onDestroy undoes them.
        if (startWith == BEGIN_WITH_COUNTDOWN) {
            if ( panicModel == null || !panicModel!!.startCountdown() ) {
                finish()
            }
        }

       NotificationsWrapper.removeSosCancelledNotification(this)
       // Paired with unregister in onDestroy.
       CommunicationMonitor.register(networkGauge)

       PanicShell.getInstance(this).reportPanicActivityIsUp(this)
    }

    override fun onDestroy() {
        CommunicationMonitor.unregister(networkGauge)
        PanicShell.getInstance(this).reportPanicActivityIsDown()
        super.onDestroy()
    }


    /**
     * Keeps at most one connectivity alert in networkAlert, touched only inside launchUI blocks.
     */
    private inner class NetworkGauge : CommunicationMonitor.NetworkEvents {
        internal var networkAlert: AlertDialog? = null

        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            val act = this@PanicActivity
            if (status == ConnectivityStatus.SERVER_REACHABLE) {
                launchUI {
                    try {
                        if (networkAlert != null) {
                            networkAlert!!.dismiss()
                        }
                        networkAlert = null
                    } catch (e: Exception) {
                    }
                }
                // Called on the callback's own thread, not inside launchUI.
                PanicShell.getInstance(act).startVideoIfNeeded(false)
            } else {
                PanicShell.getInstance(act).stopVideoRecording(false)

                launchUI {
                    try {
                        // Repeated disconnect events keep the visible dialog instead of stacking
                        // new ones.
                        if (networkAlert != null && networkAlert!!.isShowing) {
                            return@launchUI
                        }
                        // The dismiss listener clears the field so the next disconnect builds a
                        // fresh dialog.
                        networkAlert = AlertDialog.Builder(act)
                                .setMessage(AppLangaCache.str(R.string.sosConnectionError))
                                .setTitle(AppLangaCache.str(R.string.connectionError))
                                .setPositiveButton(android.R.string.ok) { _, _ -> }
                                .setOnDismissListener { networkAlert = null }
                                .create()
                        if (networkAlert != null) {
                            networkAlert!!.show()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }



    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        Log.d(LOG_TAG, "new intent For Panic Act $intent")


          // Only stores the intent; the countdown check in onCreate is not run again for it.
          this.intent = intent
    }


    override fun onStop() {
        super.onStop()
        // Pairs with AppRefCounter.start in onStart, so the count follows this activity's
        // visibility.
        AppRefCounter.end()
    }


    override fun onStart() {
        super.onStart()
        AppRefCounter.start()
    }


    override fun onPause() {
        super.onPause()

        panicModel?.removeOnStateChange(panicStateListener)
    }



    override fun onResume() {
        super.onResume()

        // Listener is attached only between onResume and onPause, so setFragment here catches
        // state changes made while paused.
        panicModel?.addOnStateChange(panicStateListener)

        setFragment(panicModel?.state)
        PanicShell.getInstance(this).startVideoIfNeeded(false)

    }


    /*
    Has to run on the main thread
     */
    internal fun setFragment(requested: PanicState?) {
        // Re-posts itself to the main thread, so callers on any thread end up in the code below.
        if (!JobManager.isMain()) {
            JobManager.runMain(Runnable { setFragment(requested) })
            return
        }
        // A null request falls back to the model's current state.
        var neededToSet = requested
        if (neededToSet == null) {
            neededToSet = panicModel?.state
        }
        val screenForState = screenForState(neededToSet)
        // States that map to the same screen do not rebuild it; for example COUNTDOWN followed by
        // BRACING_FOR_PANIC both give COUNTDOWN, so the existing fragment keeps Mode.NORMAL.
        if (screenForState == currentScreen) {
            return
        }

        if (!isFinishing) {
            Log.v(LOG_TAG, "Setting state to ${neededToSet?.name}")
            val neededScreen = screenForState(neededToSet)
            val tuple = when {
                // isInPanic wins over the mapped screen, so the panic fragment is shown even for a
                // state that maps to COUNTDOWN or NONE.
                panicModel?.isInPanic == true || neededScreen == Screen.PANIC -> PanicStateFragment() to PANIC_FRAGMENT_TAG
                neededScreen == Screen.COUNTDOWN -> {
                    val mode = if (neededToSet == PanicState.BRACING_FOR_PANIC)
                        PanicCountdownFragment.Mode.BRACE else PanicCountdownFragment.Mode.NORMAL
                    PanicCountdownFragment().setParams(mode) to
                        COUNTDOWN_FRAGMENT_TAG
                }
                else -> {
                    // Reached for Screen.NONE while not in panic; currentScreen is left as it was.
                    finish()
                    return
                }
            }

            val panicFrag = tuple.first
            val tag = tuple.second

            var shownScreen: Screen? = null
            try {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.panicMasterLayout, panicFrag, tag)
                        .commit()
                // The state name, or "NoState" when it is null, and the callback are passed to the
                // same instance just handed to the transaction.
                panicFrag.setCustomArgs(neededToSet?.name ?: "NoState", WeakReference<FragmentCallback>(interactionCallback))
                // Stays null if the transaction throws, so the next setFragment call retries
                // instead of being skipped.
                shownScreen = if (tag == PANIC_FRAGMENT_TAG) Screen.PANIC else neededScreen
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Failed to launch SOS fragment because $e")
            }
            currentScreen = shownScreen
        }
    }




    /**
     * Returns NONE for null and for any state not listed, which makes setFragment finish the
     * activity unless the model reports panic.
     */
    private fun screenForState(state: PanicState?) = when (state) {
        PanicState.COUNTDOWN, PanicState.MOVING_TO_PANIC, PanicState.BRACING_FOR_PANIC -> Screen.COUNTDOWN
        PanicState.PANIC, PanicState.MOVING_TO_ROUTINE -> Screen.PANIC
        else -> Screen.NONE
    }




    inner class  PanicStateListener : BasePanicStateListener() {

        override fun onIdle(oldState: PanicState) {
            // Runs through JobManager.submit and then hops to main inside setFragment. It passes
            // the current model state, which normally maps to NONE and closes the screen.
            JobManager.submit {
                setFragment(panicModel?.state)
                Log.v(LOG_TAG, "Moving to routine")
            }
        }


        override fun onCountdown(oldState: PanicState) {
            Log.v(LOG_TAG, "Moving to Countdown")
            setFragmentOnMain(PanicState.COUNTDOWN)
        }


        override fun onPanic(oldState: PanicState) {
            Log.v(LOG_TAG, "Panic reported")
            setFragmentOnMain(PanicState.PANIC)
        }

        /**
         * An incident id forces the panic screen even if the state callback has not arrived.
         */
        override fun sosWithIncidentId(incidentId: Long) {
            Log.v(LOG_TAG, "SOS with incident $incidentId")

            setFragmentOnMain(PanicState.PANIC)
        }


    }



    /**
     * Holds the activity strongly, but fragments only reach it through the WeakReference made in
     * setFragment. Event names are matched as plain strings, and unknown names are dropped.
     */
    private class InteractionCallback(val activity: Activity) : FragmentCallback {
        override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?) {
            when (type) {
                "CountdownDismissed", "ApprovedDismiss" -> {
                    activity.finish()
                }
                "FlipCamera" -> {
                    PanicShell.getInstance(activity).flipVideoCamera()
                }
                "StopVideo" -> {
                    PanicShell.getInstance(activity).stopVideoRecording(true)
                }
                "StartVideo" -> {
                    PanicShell.getInstance(activity).startVideoIfNeeded(true)
                }
                else -> {
                    // ignore
                }
            }
        }
    }


    override fun onBackPressed() {
        // back navigation is disabled on this screen
    }



    /**
     * Unlike onIdle, posts straight to the main thread with an explicit state instead of
     * re-reading the model.
     */
    private fun setFragmentOnMain(state: PanicState) = JobManager.runMain(Runnable {
        setFragment(state) })



    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Applanga supply the translated strings used by this
        // screen.
        super.attachBaseContext(Applanga.wrap(newBase))
    }


    companion object {
        const val LOG_TAG: String = "PanicActivity"
        const val PANIC_FRAGMENT_TAG: String = "PanicFragmentTag"
        const val COUNTDOWN_FRAGMENT_TAG: String = "CountdownFragmentTag"
        const val PARAMETERS_BUNDLE: String = "ParametersBundle"
        const val BEGIN_WITH: String = "BeginWith"
        const val BEGIN_WITH_COUNTDOWN: String = "Countdown"
        const val BEGIN_WITH_COUNTDOWN_END: String = "CountdownEnd"

        /**
         * With newTask, NEW_TASK lets a non-activity context start it, and SINGLE_TOP delivers to
         * an existing top instance through onNewIntent. Otherwise CLEAR_TOP removes activities
         * stacked above an existing instance.
         */
        fun createIntentForPanic(context: Context, bundle: Bundle, newTask: Boolean) : Intent {
            return Intent(context, PanicActivity::class.java)
                    .putExtra(PARAMETERS_BUNDLE, bundle)
                    .setFlags( if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP else Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        /**
         * Bundle that makes onCreate call startCountdown; pass it as the bundle argument of
         * createIntentForPanic.
         */
        fun bundleForCountdown() : Bundle {
            val ret = Bundle()
            ret.putString(BEGIN_WITH, BEGIN_WITH_COUNTDOWN)
            return ret
        }
    }
}
