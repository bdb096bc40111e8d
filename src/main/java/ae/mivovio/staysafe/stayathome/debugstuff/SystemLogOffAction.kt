package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 * Debug menu function (0-arity) to disable logging to system.
 */
internal object SystemLogOffAction : () -> Unit {
    override fun invoke() {
        // Stays off until SystemLogOnAction passes true to the same setter.
        Log.outputToSystemLog = false
    }
}
