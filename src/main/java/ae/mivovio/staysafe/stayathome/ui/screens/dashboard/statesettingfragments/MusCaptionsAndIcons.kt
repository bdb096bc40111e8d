/*
 * Turns the model's current duty, location-reporting, GPS-accuracy and network states into
 * drawable and string resource ids for the status display. Every getter reads the model when it is
 * called and nothing is cached, so a redraw after a state change picks up the new values. Each
 * when covers every enum value it switches on, so there is no fallback branch.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.LocationReportType

internal class MusCaptionsAndIcons(val model: MusScreensModel) {
    val dutyStateIcon: Int get() {
        // A null duty state shows the same icon as OFFLINE.
        return when (model.currentDutyState) {
            MusScreensModel.DutyType.ON_CALL -> R.drawable.state_on_call_img
            MusScreensModel.DutyType.ON_DUTY -> R.drawable.state_on_duty
            MusScreensModel.DutyType.OFFLINE, null -> R.drawable.state_offline
        }
    }

    /**
     * The default argument is evaluated on each call, so leaving it out uses the duty state at
     * that moment; null maps to the offline caption.
     */
    fun getDutyStateCaption(dutyType: MusScreensModel.DutyType? = model.currentDutyState): Int {
        return when (dutyType) {
            MusScreensModel.DutyType.ON_CALL -> R.string.onCall
            MusScreensModel.DutyType.ON_DUTY -> R.string.onDuty
            MusScreensModel.DutyType.OFFLINE, null -> R.string.offline
        }
    }

    val locationIcon: Int get() {
        return when (model.locationReportType) {
            LocationReportType.NONE -> R.drawable.state_location_red
            LocationReportType.STATIC -> R.drawable.state_location_blue
            LocationReportType.ACTIVE -> R.drawable.state_location_green
            // Unlike duty state, a null report type has its own black icon, distinct from NONE.
            null -> R.drawable.state_location_black
        }
    }

    val locationCaption: Int get() {
        // STATIC always gives the fixed caption, whatever the GPS accuracy; the accuracy captions
        // apply only to NONE, ACTIVE or null report types.
        if (model.locationReportType == LocationReportType.STATIC) return R.string.fixed
        val accuracy = model.gpsAccuracy
        return when (accuracy) {
            LocationPolicyData.AccuracyType.NONE -> R.string.gpsLocationOff
            LocationPolicyData.AccuracyType.LOW -> R.string.lowGpsAccuracy
            LocationPolicyData.AccuracyType.BALANCED -> R.string.balancedGpsAccuracy
            LocationPolicyData.AccuracyType.HIGH -> R.string.highAccuracy
        }
    }

    val communicationIcon: Int get() {
        // Icon and caption each call networkIsHealthy separately rather than sharing one result.
        return if (model.networkIsHealthy()) R.drawable.state_communication_ok else R.drawable.state_communiaction_error
    }

    val communicationCaption: Int get() {
        return if (model.networkIsHealthy()) R.string.communication_ok else R.string.communication_error
    }
}
