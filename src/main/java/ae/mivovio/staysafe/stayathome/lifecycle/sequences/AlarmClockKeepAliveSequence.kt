/*
 * Sends a keep-alive ping, then schedules the next run through an alarm that starts ShellService
 * with the keep-alive action. The period is read from the org configuration on every run. A
 * missing or non-positive value sends no ping and schedules nothing, which ends the chain. Each
 * run replaces the previous alarm because the same PendingIntent is reused.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.utils.arithmetics.CharMath
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.AlarmManagerCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

/**
 * Sends a keep-alive ping and schedules the next one through an alarm clock wakeup,
 * using the period from the org configuration.
 */
class AlarmClockKeepAliveSequence(context: Context, type: SequenceType) : Sequence(context, type) {

    companion object {
        /**
         * This flag lives in the companion, so it is shared by every instance. Once
         * useShortPeriods sets it, nothing shown here clears it.
         */
        private var testWithShortPeriod = false  //TRUE for debugging

        fun useShortPeriods() {
            testWithShortPeriod = true
        }
    }

    private val dateFormat by lazy {
        SimpleDateFormat("yyyy.MM.dd-HH.mm", Locale.getDefault())
    }

    override suspend fun executeInternal() {
        LOG_TAG = "ALMKeepAlive"
        // A missing, non-numeric, zero or negative setting returns before the ping and before any
        // alarm is set.
        val keepAlivePeriodMinutes = ConfigurationStore.getInstance().orgConfigs[OrgConfigs.KEEP_ALIVE_DURATION]
                ?.toLongOrNull()
                ?.takeIf { it > 0 }
                ?: run {
                    Log.v(LOG_TAG, "No periodic keepalive")
                    return
                }
        // period is never shorter than 120 minutes
        val periodMinutes = max(keepAlivePeriodMinutes, 120L)
        // Prints hours:minutes without zero padding; for example, 150 gives "2:30min" and 125
        // gives "2:5min".
        Log.d(LOG_TAG, "Keepalive duration = ${periodMinutes / 60}:${periodMinutes % 60}min")

        // The short test period is 10 seconds. Otherwise the minutes are converted to
        // milliseconds, so 120 minutes gives 7,200,000.
        val delta = if (testWithShortPeriod) 10_000L else (periodMinutes * 60_000L)
        val nextWakeUp = TimeCalc.currMs() + delta
        CommunicationMonitor.sendKeepAlivePing(CommunicationMonitor.KeepAliveReason.APP)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A fixed request code and identical intent with FLAG_UPDATE_CURRENT yield the same
        // PendingIntent. AlarmManager therefore replaces the earlier alarm instead of adding
        // another.
        val pending = PendingIntent.getService(
                context, CharMath.binHash("LIVE"),
                Intent(context, ShellService::class.java).setAction(ShellService.ALARM_CLOCK_KEEP_ALIVE_ACTION)
                        .putExtra("SendPingOnWakeUpExtra", true),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        // RTC_WAKEUP wakes the device at a wall-clock time, and allow-while-idle lets the alarm
        // fire during Doze, possibly late.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, nextWakeUp, pending)
        Log.d(LOG_TAG, "Next clock wakeup at ${dateFormat.format(Date(nextWakeUp))}")
    }

}
