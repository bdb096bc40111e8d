/*
 * Turns Sonim hardware key broadcasts into push-to-talk start and stop, and into an SOS that needs
 * the key held down. Each action is handled through launchUI, and the PTT keys act only while
 * PttModel reports a login. An SOS key-down arms a 2000 ms timer. A key-up before it fires clears
 * delayArmed, and the timer then does nothing; otherwise the timer opens SplashActivity with an
 * SOS URI. The two atomics live in the companion object and are shared by every receiver instance.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SonimButtonReceiver : BroadcastReceiver() {
    companion object {
        private const val LOG_TAG = "SonimReceiver"

        private const val INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP"
        private const val INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN"
        private const val INTENT_ACTION_PTT_KEY_UP = "com.sonim.intent.action.PTT_KEY_UP"
        private const val INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN"

        /**
         * True while an SOS key is held and its timer is pending; cleared by key-up or when the
         * timer fires.
         */
        @JvmStatic
        private val delayArmed = AtomicBoolean(false)

        /**
         * Identifies the current hold, so only the timer of the latest key-down may launch SOS.
         */
        @JvmStatic
        private val armGeneration = AtomicInteger(0)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action is ignored.
        intent?.action?.also { action ->
            launchUI {
                Log.v(LOG_TAG, "Key action received: $action")
                when (action) {
                    INTENT_ACTION_PTT_KEY_DOWN -> {
                        val pttModel = PttModel.getInstance()
                        if (pttModel.isAlreadyLoggedIn())
                            pttModel.startTalking()
                    }

                    INTENT_ACTION_PTT_KEY_UP -> {
                        val pttModel = PttModel.getInstance()
                        if (pttModel.isAlreadyLoggedIn())
                            pttModel.stopTalking()
                    }

                    INTENT_ACTION_SOS_KEY_DOWN -> {
                        // The timer outlives this call, so it captures the application context
                        // rather than the receiver's.
                        armTimer { startAppInSos(context.applicationContext) }
                    }

                    // When the flag is cleared, the pending timer's compareAndSet fails, so a
                    // press shorter than 2 s never starts SOS.
                    INTENT_ACTION_SOS_KEY_UP -> delayArmed.set(false)
                    else -> {}
                }
            }

        }
    }

    private fun armTimer(onVoid: () -> Unit) {
        // Repeated key-downs during one hold do not arm a second timer.
        if (delayArmed.compareAndSet(false, true)) {
            // Example: down at 0 s, up at 1 s, down at 1.5 s arms generation 2; the generation-1
            // timer at 2 s sees the mismatch and returns, so only the timer at 3.5 s can fire.
            val generation = armGeneration.incrementAndGet()
            JobManager.postMain(Runnable {
                if (armGeneration.get() != generation) return@Runnable
                Log.d(LOG_TAG, "Starting SOS from Sonim")
                // Resetting the flag here starts SOS once per hold and lets the next key-down arm
                // again.
                if (delayArmed.compareAndSet(true, false)) {
                    onVoid()
                }
            }, 2000)
        }
    }

    private fun startAppInSos(context: Context) {
        try {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
            // SINGLE_TOP reuses a SplashActivity already at the top, which receives the URI.
            context.startActivity(
                Intent(context, SplashActivity::class.java)
                    .setData(
                        Uri.Builder()
                            .scheme("safeapp1")
                            .authority("sos.example")
                            .appendQueryParameter("panic", "Whenever")
                            .build()
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // Failure to start is only logged; the broadcast is not retried.
            Log.e(LOG_TAG, "Can not start the app because '" + e + "' happened")
        }
    }
}
