/*
 * Handles a shell-service wake-up by reading the wake-up reason from the bundle and passing a
 * warning or SOS alarm on to CountDownPanicHandler.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService

import android.content.Context
import android.os.Bundle

class CountdownSLAWakeyHandler() : ShellService.WakingHandle {
    override fun wakeyWakey(context: Context, bundle: Bundle?) {
        // A null bundle, a missing key or any other value matches neither alarm name, so nothing
        // happens.
        val json = bundle?.getString("CountdownSosWakeupReason")
        if (json == CountDownPanicHandler.AlarmType.WARNING.name) {
            CountDownPanicHandler.onWarningTime(context, CountDownPanicHandler.WarningState.FIRST_WARNING)
        }
        else if (json == CountDownPanicHandler.AlarmType.SOS.name) {
            CountDownPanicHandler.instance.onTimeVoid(context)
        }
    }
}
