/*
 * Applies a unit assignment or removal push to the stored user details, then notifies callbacks
 * and the user. The payload is mapped to a target UnitData and compared with what is stored. Only
 * when it differs is it saved, forwarded to the push registrar, and turned into a sound and a
 * notification launched on the UI side.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications.pushhandlers

import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericAssignedToUnit
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericRemovedFromUnit
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationTexts
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.content.Context

/**
 * Handlers specifically related to unit assignment
 */
class UnitPushHandlers(context: Context) : SpecificPushHandler(context) {

    override fun handlePush(data: PNGenPayload) {
        val userDetails = ConfigurationStore.getInstance().userDetails
        // A removal maps to id -1, user id -1 and an empty name, and an assignment with missing
        // fields falls back to these values field by field, e.g. unitId 7, unitUserId null and
        // unitName "North" give (7, -1, "North").
        val unitData = if (data is PNGenericRemovedFromUnit) {
            UnitData(-1, -1, "")
        } else if (data is PNGenericAssignedToUnit) {
            UnitData(data.unitId ?: -1, data.unitUserId ?: -1, data.unitName ?: "")
        } else {
            UnitData(-1, -1, "")
        }

        // Repeated pushes that leave the unit unchanged stop here, so nothing is saved, forwarded
        // or shown twice.
        if (unitData.equivalentTo(userDetails.unitId, userDetails.unitUserId, userDetails.unitName)) {
            return
        }

        userDetails.unitId = unitData.id
        userDetails.unitUserId = unitData.userId
        userDetails.unitName = unitData.name
        ConfigurationStore.getInstance().setUserDetails(context, userDetails, true)

        callPushRegistrar(data)

        // Any other payload type returns here only after it has been saved and forwarded, so it
        // plays no sound and shows no notification.
        val title: NotificationTexts.BodyTitle
        if (data is PNGenericAssignedToUnit) {
            title = NotificationTexts(context).assignedToUnitTexts(data)
        } else if (data is PNGenericRemovedFromUnit) {
            title = NotificationTexts(context).removedFromUnitTexts(data)
        } else return
        val (head, body) = title

        launchUI {
            AlertModel.getInstance().ding(AlertSoundType.INCIDENT_CLOSED)
            NotificationsWrapper(context).onUnitAssignmentChanged(head, body)
        }
    }

    data class UnitData(val id: Long, val userId: Long, val name: String) {
        fun equivalentTo(id: Long?, userId: Long?, name: String?): Boolean {
            return (this.id == id && this.userId == userId && this.name == name)
        }
    }
}
