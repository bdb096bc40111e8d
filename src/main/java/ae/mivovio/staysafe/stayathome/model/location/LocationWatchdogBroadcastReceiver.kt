package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Receives the location watchdog alarm and passes it to the shell service, which asks the
 * location stack for a fresh location.
 */
class LocationWatchdogBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        try {
            ContextCompat.startForegroundService(context,
                Intent(context, ShellService::class.java).setAction(action).putExtras(intent))
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Watchdog could not reach the shell service: $e")
        }
    }

    companion object {
        private const val LOG_TAG = "LocationWatchdog"
    }
}
