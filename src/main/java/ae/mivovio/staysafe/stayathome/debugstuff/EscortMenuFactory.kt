package ae.mivovio.staysafe.stayathome.debugstuff

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A common pattern for debug menu actions is to wait for a short time (e.g. for menu animation to
 * complete) and then do something on the UI thread. This allows two "args" to be specified at the
 * call site.
 *
 * @param delayMillis defaults to a reasonable 1s
 * @param f the function to call after the delay (on UI thread)
 */
@Suppress("FunctionName")
internal fun EscortMenuFactory(
    delayMillis: Long = 1000,
    f: suspend CoroutineScope.() -> Unit
): () -> Job = EscortMenuAction(delayMillis, f)
