/*
 * Hands the newest task list to the listener's adapter. Badges are refreshed only after the
 * adapter has received the new tasks.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

internal class OnDataReadyTasksChangeRunnable(
    private val listener: DashboardV2Fragment.OnDataReadyListener,
    private val taskDescriptors: ArrayList<TaskDescriptor>
) : Runnable {
    override fun run() {
        Log.d("Dashboard", "Update taskDescriptors from main")
        listener.adapter.setTasks(taskDescriptors)
        listener.fragment.handleBadges()
    }
}
