/*
 * Turns the action carried by a notification intent into one effect: reporting an incident state
 * to the server, acknowledging a closure, or opening a screen. The action type comes from
 * NotificationIntentFactory, but an active panic in PanicModel overrides it and opens the panic
 * screen instead. Each branch sets needClearNotification, and the final step reads it. Only the
 * accept, en route and reject reports leave that flag true, so only those three remove the
 * mission's notification and turn the alert off. Uncaught failures are rethrown as retriable
 * sequence faults.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData.IncidentCancellationReason
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationIntentFactory
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationIntentFactory.Type
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP

/**
 * Performs the action carried by a notification intent: reports the incident state to the server
 * or opens the matching screen.
 */
class ActionSequence(context: Context, type: SequenceType) : Sequence(context, type) {

    override suspend fun executeInternal() {
        val notificationIntentFactory = NotificationIntentFactory(context)
        // Without parameters the sequence ends here, so no state is reported and no notification
        // is removed.
        val parameters = parameters ?: return
        var needClearNotification = true
        // If PanicModel has no instance, the safe call gives null and the action is taken from the
        // intent.
        val type = when {
            // an active panic overrides the notification's own action
            PanicModel.instanceWithoutInit?.isInPanic == true -> Type.OPEN_SOS_ACTIVITY
            else -> notificationIntentFactory.getActionType(parameters)
        }

        when (type) {

            // accepted
            Type.ACCEPT -> IncidentStateActions.reportState(
                    context,
                    notificationIntentFactory.getMissionId(parameters),
                    StatusesInServer.ACKNOWLEDGE_EVENT
            )

            // en route
            Type.EN_ROUTE -> IncidentStateActions.reportState(
                    context,
                    notificationIntentFactory.getMissionId(parameters),
                    StatusesInServer.ON_WAY_TO_EVENT
            )

            // rejected
            Type.REJECT -> IncidentStateActions.reportState(
                    context,
                    notificationIntentFactory.getMissionId(parameters),
                    StatusesInServer.CANT_GO_TO_EVENT
            )

            // The closure is always acknowledged to the server, but the incident screen opens only
            // when both conditions below hold.
            Type.CLOSED_MISSION -> {
                val pnData = NotificationIntentFactory.getPnData(parameters)

                // Missing push data falls back to INCIDENT_CLOSED. Push data with a null reason
                // falls back to NONE at the call below. For example, a null pnData reports
                // INCIDENT_CLOSED, while a pnData whose reason is null reports NONE.
                val reportingCancellationReason =
                    if (pnData != null) pnData.reason
                    else IncidentCancellationReason.INCIDENT_CLOSED
                IncidentStateActions.reportAcknowledgeForClosureReason(
                    context,
                    missionId = notificationIntentFactory.getMissionId(parameters),
                    reason = reportingCancellationReason
                        ?: IncidentCancellationReason.NONE
                )
                // A launch request without push data only reports; there are no org or incident
                // ids to open a screen with.
                if (notificationIntentFactory.shouldLaunchMission(parameters) && pnData != null) {
                    ScreenFactory.showIncident(
                        context = context,
                        parentOrgId = pnData.orgId,
                        userOrgId = pnData.userId,
                        missionId = pnData.incidentId,
                        fromNotification = notificationIntentFactory.isFromNotification(parameters)
                    )
                }
                // The closure notification is left in place, and the alert is not turned off on
                // this path.
                needClearNotification = false
            }

            Type.CLICK_CLOSED_SOS -> {
                val pnData = NotificationIntentFactory.getPnData(parameters)
                if (notificationIntentFactory.shouldLaunchMission(parameters) && pnData != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                    // activity.
                    val intent = ScreenFactory.goToHubActivityIntent(context)
                        .setFlags(FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                // The cancelled-SOS notification is removed even when the hub screen is not
                // opened.
                NotificationsWrapper(context).removeSOSCancelledNotification()
                needClearNotification = false
            }


            Type.REOPEN_CLOSED_SOS -> {
                val intent = ScreenFactory.goToHubActivityWithSosIntent(context, false)
                    .setFlags(FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                NotificationsWrapper(context).removeSOSCancelledNotification()
                needClearNotification = false
            }

            Type.OPEN_SOS_ACTIVITY -> {
                context.startActivity(ScreenFactory.openPanicActivity(context))
                needClearNotification = false
            }

            Type.OPEN_PTT_FOR_INCIDENT -> {
                // Without PTT permission nothing opens, and the notification is still kept.
                if (PermissionProfileResolver().isAllowedToUsePtt()) {
                    val intent = ScreenFactory.goToScreenIntent(
                            context,
                            ScreenNames.PTT,
                            0.toLong(),
                            notificationIntentFactory.isFromNotification(parameters),
                            notificationIntentFactory.getBundle(parameters)
                    ).setFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intent)
                }
                needClearNotification = false
            }

            else -> {
                // Any other action type is logged as unexpected, and its notification is kept.
                Log.wtf(LOG_TAG, "Unknown action type $type")
                needClearNotification = false
            }
        }

        if (needClearNotification) {
            // The notification is removed by mission id, so this must be the same id the
            // notification was shown under.
            NotificationsWrapper(context).removeNotification(notificationIntentFactory.getMissionId(parameters))
            AlertModel.getInstance().turnAlarmOff()
        }
    }

    override fun onUncontrolledException(exception: Exception) {
        Log.printStackTrace(LOG_TAG, "Action sequence crashes $exception")
        // Every uncaught exception is logged and then rethrown as a fault marked RETRIABLE.
        throw SequenceFaultException("Sequence falls on $exception", FaultPrognosis.RETRIABLE)
    }
}
