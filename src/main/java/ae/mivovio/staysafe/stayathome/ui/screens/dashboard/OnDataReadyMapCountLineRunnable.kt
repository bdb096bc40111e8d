/*
 * Redraws the count line on the fragment's current view, passing the fragment's open value through
 * unchanged.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

internal class OnDataReadyMapCountLineRunnable(private val listener: DashboardV2Fragment.OnDataReadyListener) : Runnable {
    override fun run() {
        listener.fragment.setupCountLine(listener.fragment.view, listener.fragment.open)
    }
}
