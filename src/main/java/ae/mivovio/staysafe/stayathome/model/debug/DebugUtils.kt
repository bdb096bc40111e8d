package ae.mivovio.staysafe.stayathome.model.debug

object DebugUtils {
    /**
     * The caller's stack, one frame a line, starting at the method that called stackTrace.
     */
    fun stackTrace(): String =
        Throwable().stackTrace.drop(1).joinToString("\n") { "    at $it" }
}
