package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A common pattern for debug menu actions is to wait for a short time (e.g. for menu animation to
 * complete) and then do something on the UI thread.
 *
 * The [f] will be called on the UI thread with no delay.
 *
 * This is "like" a partial, but not exactly, hence the bespoke name.
 */
internal class EscortMenuImmediateAction(private val f: suspend CoroutineScope.() -> Unit) : () -> Job {
    /**
     * Hands f straight to launchUI with no delay; the returned Job allows cancelling.
     */
    override fun invoke() = launchUI(f)
}
