/*
 * Handles a user's feedback on a mission by first silencing the alarm, whatever the connectivity.
 * Only if IncommunicadoManager allows communication now does it report the new status through
 * SystemState and submit a user-details refresh to JobManager. Otherwise this method keeps nothing
 * for later.
 */
package ae.mivovio.staysafe.stayathome.utils.legacy

import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context

class UserStatusReportLogic(
    private val context: Context,
) {

    fun onUserStatusReport(missionId: Long, statusId: Int) {

        // turn alarm off since the user provided a feedback
        AlertModel.getInstance().turnAlarmOff();

        val systemState = SystemState.getInstance()

        // only report the status change when communication is currently allowed
        if (IncommunicadoManager.canCommunicateNow(context)) {

            systemState.reportMissionStatusChange(missionId,
                statusId)
            JobManager.submit(Runnable {
                UserDetailsFetcher().refreshUserDetails(context)
            })
        }
    }
}
