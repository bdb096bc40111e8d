package ae.mivovio.staysafe.stayathome.debugstuff

/**
 * Java-style "Runnable" which simulates jamming the whole thread pool, by sleeping for a day.
 */
internal object JamThreadPoolsRunnable : Runnable {
    override fun run() {
        // 60 s × 60 min × 24 h × 1000 = 86,400,000 ms, one day.
        Thread.sleep(60 * 60 * 24 * 1000L)
    }
}
