/*
 * Rebuilds the toolbar buttons from the current view and then refreshes the badges, skipping both
 * when the fragment has no view.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

internal class DynamicStatusChangeHandlerRunnable(private val handler: DashboardV2Fragment.DynamicStatusChangeHandler) : Runnable {
    override fun run() {
        handler.fragment.view?.let { view ->
            handler.fragment.buttonsMap = handler.fragment.ButtonsBar(view).setupKeys()
            handler.fragment.handleBadges()
        }
    }
}
