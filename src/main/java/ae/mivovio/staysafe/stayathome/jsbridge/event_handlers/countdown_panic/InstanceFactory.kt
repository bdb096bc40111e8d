/*
 * A no-argument function object that builds a new CountDownPanicHandler on each call.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic

internal object InstanceFactory : () -> CountDownPanicHandler{
    override fun invoke(): CountDownPanicHandler {
        return CountDownPanicHandler()
    }
}
