/*
 * No-argument action that puts the countdown panic handler into verbose mode and sets its deadline
 * to TimeCalc.futureSec(30).
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

internal object CountDownDeadlineAction : () -> Unit {
    override fun invoke() {
        CountDownPanicHandler.instance.beVerbose().setDeadline(TimeCalc.futureSec(30))
    }
}
