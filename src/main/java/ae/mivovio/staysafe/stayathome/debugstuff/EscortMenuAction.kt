package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * A common pattern for debug menu actions is to wait for a short time (e.g. for menu animation to
 * complete) and then do something on the UI thread.
 *
 * The [f] will be called on the UI thread, having slept for [delayMillis] first.
 *
 * This is "like" a partial, but not exactly, hence the bespoke name.
 */
internal class EscortMenuAction(
    private val delayMillis: Long,
    private val f: suspend CoroutineScope.() -> Unit
) : () -> Job {
    /**
     * Returns the launched Job, so callers can cancel it during the delay.
     */
    override fun invoke() = launchUI {
        // delay suspends rather than blocking, so the thread stays free meanwhile.
        delay(delayMillis)
        f()
    }
}
