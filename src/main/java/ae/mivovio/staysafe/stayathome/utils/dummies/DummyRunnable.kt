package ae.mivovio.staysafe.stayathome.utils.dummies

/**
 * A Runnable that does nothing, for a callback slot that must hold something.
 */
class DummyRunnable private constructor() : Runnable {
    override fun run() {
    }

    companion object {
        fun create(): Runnable = DummyRunnable()
    }
}
