package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.coroutines.safeResume

import com.google.firebase.iid.InstanceIdResult

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Callback for a successful getInstanceId.
 *
 * @param ctx holder of the continuation to resume with the token; cleared after use
 */
private class ReRegisterPushTokenCallback(
    private val ctx: Ref.ObjectRef<Continuation<Any?>?>
) : (InstanceIdResult) -> Unit {
    override fun invoke(instanceIdResult: InstanceIdResult) {
        ctx.element?.safeResume(instanceIdResult.token)
        // Cleared after resuming, so any later call finds null and resumes nothing.
        ctx.element = null
    }
}
