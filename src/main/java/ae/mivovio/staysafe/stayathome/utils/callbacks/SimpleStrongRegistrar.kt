package ae.mivovio.staysafe.stayathome.utils.callbacks

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

open class SimpleStrongRegistrar<P> : StrongRegistrar<(P) -> Unit>() {
    /**
     * Each callback gets p; a failing callback is logged, and the loop still goes on to the rest.
     */
    open fun callWith(p : P) {
        for (callee in getCallees()) {
            try {
                callee(p)
            } catch (ex : Exception) {
                Log.e("StrongReg", "Call failed $ex")
            }
        }
    }
}
