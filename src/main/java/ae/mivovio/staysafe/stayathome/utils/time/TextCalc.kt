/*
 * Turns time spans into localized phrases by checking thresholds in ascending order, so the first
 * bound the span falls under picks the string.
 */
package ae.mivovio.staysafe.stayathome.utils.time

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import android.content.Context

object TextCalc {
    /**
     * 5_400 s is 5_400_000 ms, under 7_200_000, so it reads as an hour. 7_200 s reaches the hours
     * branch with a count of 2.
     */
    fun inTime(context: Context, secToDue: Long, dueText: String): String {
        val millis = secToDue * 1000
        return when {
            // A negative span means the due time has passed, so the caller's text is shown.
            millis < 0 ->
                dueText
            millis < 60_000L ->
                context.getStr(R.string.seconds)
            millis < 120_000L ->
                context.getStr(R.string.aMinute)
            millis < 3_600_000L ->
                context.getStr(R.string.nMinutesFormat, millis / 60_000L)
            millis < 7_200_000L ->
                context.getStr(R.string.anHour)
            millis < 86_400_000L ->
                context.getStr(R.string.nHoursFormat, millis / 3_600_000L)
            millis < 172_800_000L ->
                context.getStr(R.string.aDay)
            // Months use fixed 30-day steps, so 30 to 59 days is a month.
            millis < 2_592_000_000L ->
                context.getStr(R.string.nDaysFormat, millis / 86_400_000L)
            millis < 5_184_000_000L ->
                context.getStr(R.string.aMonth)
            else ->
                context.getStr(R.string.months)
        }
    }

    /**
     * Only spans under a minute are ruled out by the first branch, so a future timestamp also
     * falls there.
     */
    fun timeAgo(context: Context, timeStampMillis: Long): String {
        val timeAgoMillis = TimeCalc.msSince(timeStampMillis)

        return when {
            timeAgoMillis < 60_000L ->
                context.getStr(R.string.just_now)
            timeAgoMillis < 3_600_000L ->
                context.getStr(R.string.minutesAgo, timeAgoMillis / 60_000L)
            timeAgoMillis < 86_400_000L ->
                context.getStr(R.string.hoursAgo, timeAgoMillis / 3_600_000L)
            timeAgoMillis < 172_800_000L ->
                context.getStr(R.string.yesterday)
            // This is checked only after the two-day branches, so a timestamp of 0 reads as never
            // rather than as many days ago.
            TimeCalc.isTimeStampIllegal(timeStampMillis) ->
                context.getStr(R.string.neverYet)
            else ->
                context.getStr(R.string.daysAgo, timeAgoMillis / 86_400_000L)
        }
    }
}
