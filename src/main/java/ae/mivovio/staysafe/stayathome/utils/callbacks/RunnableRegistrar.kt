package ae.mivovio.staysafe.stayathome.utils.callbacks

/**
 * Runs each Runnable under the key in turn; one that throws stops the remaining ones.
 */
class RunnableRegistrar : WeakRegister<Runnable>() {

    fun call(key : String) {
        getCallees(key).forEach {
            it.run()
        }
    }
}
