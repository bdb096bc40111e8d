package ae.mivovio.staysafe.stayathome.debugstuff

import kotlin.math.cos

/**
 * Java-style "Runnable" which simulates an ANR (Application Not Responding), by stalling the
 * thread indefinitely. Hence the infinite while loop.
 */
internal object DeliberateAnrRunnable : Runnable {
    override fun run() {
        while (true) {
            // The result is discarded; the call only keeps the loop spinning.
            cos(Math.random() + 0.5)
        }
    }
}
