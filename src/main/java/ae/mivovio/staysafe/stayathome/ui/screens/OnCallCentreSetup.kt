/*
 * When invoked, rebuilds the panic fragment's top bar from its current view.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

internal class OnCallCentreSetup(
    private val listener: PanicStateFragment.OnCallCentreListener
) : () -> Unit {
    override fun invoke() {
        listener.fragment.let {
            it.setupTheTopBar(it.view)
        }
    }
}
