/*
 * Each invocation produces a new PttData that holds null.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

internal object PttDataFactory : () -> PanicStateFragment.PttData {
    override fun invoke(): PanicStateFragment.PttData = PanicStateFragment.PttData(null)
}
