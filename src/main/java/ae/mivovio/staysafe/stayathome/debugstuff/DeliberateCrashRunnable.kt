package ae.mivovio.staysafe.stayathome.debugstuff

/**
 * Java-style "Runnable" which throws an NPE
 */
internal object DeliberateCrashRunnable : Runnable {
    override fun run() {
        // Thrown uncaught, so the running thread dies with this message.
        throw NullPointerException("DELIBERATE NPE CRASH")
    }
}
