package ae.mivovio.staysafe.stayathome.utils.callbacks

abstract class VarArgsRegister<T> : WeakRegister<T>() {

    /**
     * Forwards the parameters to callItem for each callee and returns how many were called, 0 when
     * none.
     */
    fun call(eventName : String, vararg parameters : Any?) : Int {
        return getCallees(eventName).let { callees ->
            callees.forEach { callItem(it, eventName, *parameters) }
            callees.size
        }
    }

    protected abstract fun callItem(item : T, eventName : String, vararg parameters : Any?)

}
