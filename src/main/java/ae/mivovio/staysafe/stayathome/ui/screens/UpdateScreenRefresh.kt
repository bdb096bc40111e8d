/*
 * Refreshes the panic fragment's status bar and then its top bar, and skips both while the
 * fragment is paused.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

internal class UpdateScreenRefresh(private val task: PanicStateFragment.UpdateScreenTask) : () -> Unit {
    override fun invoke() {
        if (!task.fragment.isPaused) {
            task.fragment.refreshStatusBar()
            task.fragment.setupTheTopBar(task.fragment.view)
        }
    }
}
