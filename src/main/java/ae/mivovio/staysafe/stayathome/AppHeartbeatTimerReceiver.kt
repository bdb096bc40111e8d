/*
 * Schedules a repeating wakeup alarm that sends the heartbeat broadcast back to this receiver, and
 * on each beat starts the shell service in the foreground with its heartbeat action. Nothing beats
 * until setHeartbeatLogging is called. Calling it again cancels the schedule that matches the same
 * request code and intent, then schedules anew, so at most one repeating heartbeat is kept for
 * this pending intent.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * Repeating alarm that wakes the app now and then, so that the log shows it alive; each beat is
 * passed on to the shell service as its heartbeat action.
 */
class AppHeartbeatTimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, returns before anything is logged or started.
        if (intent?.action != CommonConsts.Actions.HEARTBEAT_BROADCAST_ACTION) return
        Log.d(LOG_TAG, "Heartbeat")
        try {
            // startForegroundService can throw when the platform refuses a start from the
            // background. The beat is then logged and lost, and the next alarm tries again.
            ContextCompat.startForegroundService(context,
                Intent(context, ShellService::class.java).setAction(ShellService.ALARM_CLOCK_HEARTBEAT_ACTION))
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Heartbeat could not reach the shell service: $e")
        }
    }

    companion object {
        private const val LOG_TAG = "AppHeartbeat"

        /** (Re)schedules the heartbeat every [intervalMs], replacing any earlier schedule */
        fun setHeartbeatLogging(context: Context, intervalMs: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AppHeartbeatTimerReceiver::class.java)
                .setAction(CommonConsts.Actions.HEARTBEAT_BROADCAST_ACTION)
            // FLAG_IMMUTABLE exists only from API 23, hence the version check. FLAG_UPDATE_CURRENT
            // makes repeated calls resolve to the same PendingIntent for this request code and
            // action.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            val pending = PendingIntent.getBroadcast(context, CommonConsts.RequestCodes.HEARTBEAT_BROADCAST_REQUEST, intent, flags)
            // Cancelling first drops any earlier repeating alarm that matches this same
            // PendingIntent.
            alarmManager.cancel(pending)
            // The first beat comes one interval from now on the elapsed clock, which keeps
            // counting through sleep and wakes the device. Inexact repeats let the system batch
            // beats, so intervalMs 900000 gives a beat roughly every 15 minutes.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + intervalMs, intervalMs, pending)
            Log.d(LOG_TAG, "Heartbeat every $intervalMs ms")
        }
    }
}
