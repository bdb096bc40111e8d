package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 * Debug menu function (0-arity) to enable logging to system.
 */
internal object SystemLogOnAction : () -> Unit {
    override fun invoke() {
        // Counterpart of SystemLogOffAction, which passes false to this setter.
        Log.outputToSystemLog = true
    }
}
