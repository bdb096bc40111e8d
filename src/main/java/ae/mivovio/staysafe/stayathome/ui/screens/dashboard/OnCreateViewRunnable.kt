/*
 * Asks the shared DashboardTasksModel instance to load its data for the given activity. It is
 * wrapped as a Runnable so the load can be posted or run elsewhere.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.dashboard.DashboardTasksModel
import androidx.fragment.app.FragmentActivity

internal class OnCreateViewRunnable(private val activity: FragmentActivity) : Runnable {
    override fun run() {
        DashboardTasksModel.getInstance().loadData(activity)
    }

}
