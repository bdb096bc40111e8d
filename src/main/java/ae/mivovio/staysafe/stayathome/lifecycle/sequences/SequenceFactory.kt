/*
 * Builds the Sequence subclass that matches a SequenceType and hands each one the same context and
 * its type. The when is exhaustive over the enum, so a new constant needs a branch here before the
 * code compiles.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType.*
import android.content.Context

object SequenceFactory {
    fun instantiate(context: Context, type: SequenceType): Sequence = when (type) {
        BOOT -> BootSequence(context, type)
        SETUP -> SetupSequence(context, type)
        LOGOUT -> LogoutSequence(context, type)
        DUMMY -> DummySequence(context, type)
        SequenceType.ACTION -> ActionSequence(context, type)
        PUSH_NOTIFICATION -> PushNotificationSequence(context, type)
        REFRESH_CONFIG -> RefreshConfigSequence(context, type)
        WAKEY_WAKEY -> WakeyWakeySequence(context, type)
        ALARM_CLOCK_KEEP_ALIVE -> AlarmClockKeepAliveSequence(context, type)
    }
}
