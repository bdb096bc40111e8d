/*
 * Builds a PendingIntent that starts a service, using getForegroundService from Android O upward
 * and getService below it, with the same request code, intent and flags.
 */
package ae.mivovio.staysafe.stayathome.utils.intents

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object PendingIntentCompat {
    fun getFgService(context: Context, uniqueId:Int, intent: Intent, flags:Int): PendingIntent {
        return if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, uniqueId, intent, flags)
        } else PendingIntent.getService(context, uniqueId, intent, flags)
    }
}
