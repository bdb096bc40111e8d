/*
 * Runnable that reloads the dashboard fragment's data by calling refreshData on the fragment held
 * by the config-change runnable.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

internal class ConfigChangeRefreshRunnable(private val runnable: DashboardV2Fragment.OnConfigChangeRunnable) : Runnable {
    override fun run() {
        runnable.fragment.refreshData()
    }
}
