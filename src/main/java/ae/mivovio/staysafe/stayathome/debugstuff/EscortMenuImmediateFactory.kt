package ae.mivovio.staysafe.stayathome.debugstuff

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A common pattern for debug menu actions is to wait for a short time (e.g. for menu animation to
 * complete) and then do something on the UI thread. This is an immediate version: no delay before
 * running the op.
 *
 * @param f the function to call on the UI thread
 */
@Suppress("FunctionName")
internal fun EscortMenuImmediateFactory(f: suspend CoroutineScope.() -> Unit): () -> Job =
    EscortMenuImmediateAction(f)
