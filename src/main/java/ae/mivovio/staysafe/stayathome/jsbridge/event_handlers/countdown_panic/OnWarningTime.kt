/*
 * Plays the default notification sound for a countdown warning on the shared instance and records
 * the warning level reached per incident in alreadyWarnedIncidentIds. Timing rules apply only to
 * first warnings; final warnings are checked against the stored marker alone. The marker stops a
 * first warning from sounding twice, and confirmReportedDeadline clears it when the deadline is
 * extended.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler.WarningState
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler.WarningState.FINAL_WARNINGS
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler.WarningState.FIRST_WARNING
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler.WarningState.NONE
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri

import kotlinx.coroutines.delay

// A first warning is skipped once the deadline has passed or is more than 120 seconds away;
// between 65 and 120 seconds it waits until 64 seconds remain before sounding.
internal suspend fun CountDownPanicHandler.Companion.onWarningTime(reason: WarningState, incidentId: Long, context: Context)
{
    // Example: 100 s left gives a 36 s delay, so the sound plays at 64 s; 62 s left falls through
    // and plays at once. The marker is read after the delay.
    val alreadyAlerted =  if (reason == WarningState.FIRST_WARNING) TimeCalc.secTo(instance.deadline).let {
        when(it){
             in Long.MIN_VALUE..0 -> return
            in 65..120 -> delay(1000*(it - 64))
            in 121..Int.MAX_VALUE -> return
            else -> { }
        }

        instance.alreadyWarnedIncidentIds[incidentId] ?: NONE
    }
    else instance.alreadyWarnedIncidentIds[incidentId] ?: NONE

    // A first warning sounds only when nothing has sounded yet. A final warning sounds every time,
    // and a final marker never drops back to first.
    val (play, newMarker) = when(alreadyAlerted) {
        NONE -> true to reason
        FIRST_WARNING -> if (reason == FINAL_WARNINGS) true to FINAL_WARNINGS else false to alreadyAlerted
        FINAL_WARNINGS -> if (reason == FINAL_WARNINGS) true to FINAL_WARNINGS else false to alreadyAlerted
    }

   if (play){
       val notification: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
       val r: Ringtone = RingtoneManager.getRingtone(context.applicationContext, notification)
       r.play()
   }

    // This is written even when nothing played; in that case it rewrites the same marker.
    instance.alreadyWarnedIncidentIds[incidentId] = newMarker
}
