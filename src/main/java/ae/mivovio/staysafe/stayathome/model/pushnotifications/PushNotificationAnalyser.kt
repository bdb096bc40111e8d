/*
 * Routes parsed push notifications by tag code to handlers that refresh incident data, show or
 * remove system notifications, drive countdown and escort timers, and run remote-control actions.
 * process is the main entry: it dispatches on the tag and, when a handler returns true, records
 * the push pid as done. The incident handlers that fetch details record done or error themselves
 * and return false, so process does not record the pid a second time. A concurrent set of incident
 * ids is shared between handlers: new and update pushes add an id, and close pushes remove it, so
 * a close that arrives during a details fetch changes how that fetch's result is handled. Most
 * handlers end by passing the data to the global push registrar so other listeners see it.
 * Blocking work runs on one single-thread coroutine context held in the companion.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.authentication.Authentication
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.mission.Query3ForIncident
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationTexts
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.logcat.LogCatCollector
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.content.Intent

import java.util.concurrent.ConcurrentSkipListSet

/**
 * Analyzes incoming push notifications
 */
class PushNotificationAnalyser(context: Context) {

    /**
     * Looked up by name in the global callback registry. The cast assumes the entry under that
     * name is a PushNotificationsRegistrar. Handlers call it after their own native handling.
     */
    private val pushNotificationsRegistrar = GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar",
            PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar

    /** Incidents being processed right now (fired in Query3) - prevent multi requesting */
    private val incidentIdsInProcess = ConcurrentSkipListSet<Long>()

    /**
     * The application context is kept so that a short-lived Context passed in, such as an
     * Activity, is not retained by the analyser.
     */
    private val context = context.applicationContext

    /**
     * Process the ring push notification - alert the user about the PTT
     */
    fun processPtt(pnData: PTTPNData) {
        // The sound plays on a separate coroutine, so showing the invitation notification on the
        // next line does not wait for it.
        JMCoroutines.launch { AlertModel.getInstance().ding(AlertSoundType.NEW_MESSAGE) }
        NotificationsWrapper(context).onInvitationToPttGroup(pnData)
    }

    /**
     * Main entry point of pn analyser
     */
    suspend fun process(pnData: VerbosePNData) {

        // Starts as true, so a tag with no branch below still gets its pid marked done.
        var markAsDone = true

        val tagId = pnData.tagNumber
        Log.v(LOG_TAG, "Processing PN with mmis_$tagId")
        when (tagId) {
            // The new-mission and update handlers return false and record the pid themselves. The
            // close, cancel, remote and countdown handlers return true.
            MmisCodes.NEW_INCIDENT_REQUEST -> markAsDone = onNewMission(pnData)  // new mission
            MmisCodes.MISSION_DETAILS_UPDATE, MmisCodes.MISSION_LOCATION_UPDATE -> markAsDone = onMissionUpdate(pnData)    // mission or location update
            MmisCodes.MESSAGE_PUSH -> markAsDone = onMessagePush(pnData)    // new message
            MmisCodes.INCIDENT_CLOSE -> markAsDone = onMissionClose(pnData)    // mission closed
            MmisCodes.MISSION_USER_CANCELLED -> markAsDone = onMissionUserCancel(pnData)    // user cancellation
            MmisCodes.REMOTE_CONTROL -> markAsDone = onRemoteControl(pnData)    // remote control
            MmisCodes.ESCORT_WARNING -> markAsDone = onCountdownWarning(pnData)    // countdown warning
            MmisCodes.ESCORT_ACTIVATION -> markAsDone = onCountdownVoid(pnData)    // countdown over
        }

        // Message pushes are tracked by test id instead of pid. This tag check excludes them even
        // if onMessagePush were to return true.
        if (markAsDone && tagId != MmisCodes.MESSAGE_PUSH)
            HandledPidManager.instance.markPidDone(pnData.pid)
    }

    /**
     * Countdown expiry: SLA_OVER goes to the countdown panic handler for this incident.
     * ESCORT_OVER, any other type and a missing type all end the escort. Always returns true.
     */
    private fun onCountdownVoid(pnData: PNData): Boolean {
        when(pnData.sosActivateType) {
            PNData.SosActivateType.SLA_OVER -> CountDownPanicHandler.onTimeVoidPush(context, pnData.incidentId)
            PNData.SosActivateType.ESCORT_OVER -> EscortModel.getInstance(context).onTimeUp(context)
            else -> EscortModel.getInstance(context).onTimeUp(context)

        }
        return true
    }

    /**
     * Same split as onCountdownVoid, but an unexpected type is also logged as a warning after the
     * escort warning fires.
     */
    private fun onCountdownWarning(pnData: PNData): Boolean {
        when(pnData.sosActivateType) {
            PNData.SosActivateType.SLA_OVER -> CountDownPanicHandler.onWarningTime(context, CountDownPanicHandler.WarningState.FIRST_WARNING, pnData.incidentId)
            PNData.SosActivateType.ESCORT_OVER -> EscortModel.getInstance(context).onWarningTime(context)
            else -> {
                EscortModel.getInstance(context).onWarningTime(context)
                Log.w(LOG_TAG, "Wrong sos activation warning reason from server")
            }
        }
        return true
    }

    /**
     * New message
     * @return True if handled
     */
    private suspend fun onMessagePush(pnData: VerbosePNData): Boolean {
        // The notification is shown before the status report, so the user sees the message even
        // when the report fails.
        NotificationsWrapper(context).newMessageNotification(pnData)
        val messagesModel = MessagesModel()
        val testId = pnData.testId

        // Runs on the single push thread. The message id returned by insertMessageId for the inbox
        // is reported as MESSAGE_RECEIVED. Any exception leaves result false.
        cor.withContext {
            var result = false
            try {
                result = messagesModel.sendMessageStatusReport(context, MessagesModel.insertMessageId(context, MessagesListMode.INBOX, testId), MessageState.MESSAGE_RECEIVED, null).isSuccess
            } catch (ignored: Exception) {
            }
            // A successful report marks the test id done. A failed or thrown report marks it as an
            // error.
            val onResult: (Long) -> Boolean = if (result)
                HandledPidManager.instance::markTestIdDone
            else
                HandledPidManager.instance::markTestIdError
            onResult(pnData.testId)
            result
        }

        pushNotificationsRegistrar.call(context, pnData)

        // The result is false even after a successful report, because message handling is tracked
        // by test id.
        return false    // don't set PID for regular message handling
    }

    /** Mission closed by user - clean all related data without GUI */
    private fun onMissionUserCancel(pnData: PNData): Boolean {
        // Removing the id first means any fetch still running in checkAndUpdateNotification for
        // this incident will find it missing when it checks the set.
        incidentIdsInProcess.remove(pnData.incidentId)
        // Unlike onMissionClose, this passes a literal status and shows no notification. It only
        // removes an existing notification.
        IncidentChangeRegistrar.call(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE, pnData.incidentId, 101)
        NotificationsWrapper(context).removeNotification(pnData.incidentId)

        pushNotificationsRegistrar.call(context, pnData)
        return true
    }

    /** Mission closed - show the matching notification */
    private fun onMissionClose(pnData: PNData): Boolean {
        // Same removal as on user cancellation, so a pending detail fetch for this incident is
        // abandoned.
        incidentIdsInProcess.remove(pnData.incidentId)
        IncidentChangeRegistrar.call(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE, pnData.incidentId, StatusesInServer.CLOSED_EVENT_FROM_SERVER)

        // Only an INCIDENT_CLOSE whose previous status matches the value checked in
        // isCloseReferringToSos gets the SOS-cancelled notification.
        if (isCloseReferringToSos(pnData)) {
            NotificationsWrapper(context).showSOSCancelledNotification(pnData)

            // The !! throws a NullPointerException if PanicModel.getInstance returns null.
            PanicModel.getInstance(context)!!.userIsNotInSos()
            // Schedules a user details refresh after the local SOS state has been cleared.
            UserDetailsFetcher().deferredRefreshUserDetails(context)
        } else
            NotificationsWrapper(context).showCancelEventNotification(pnData)

        pushNotificationsRegistrar.call(context, pnData)
        return true
    }

    /** Mission or its location updated */
    private suspend fun onMissionUpdate(pnData: PNData): Boolean {
        // Adding the id allows checkAndUpdateNotification to query it. A close push removing it in
        // the meantime cancels that.
        incidentIdsInProcess.add(pnData.incidentId)
        return checkAndUpdateNotification(pnData)
    }

    /** New mission opened */
    private suspend fun onNewMission(pnData: PNData): Boolean {
        // Same registration as for updates, before the details are fetched.
        incidentIdsInProcess.add(pnData.incidentId)
        return checkAndUpdateNotification(pnData)
    }

    /** Add a mission notification */
    private suspend fun checkAndUpdateNotification(pnData: PNData): Boolean {
        // Wrapped copy; its original text is used only in the fallback branch.
        val verbosePNData = VerbosePNData(pnData)
        var incident: Query3ForIncident? = null
        Log.v(LOG_TAG, "Checking what ${pnData.incidentId} is with Query3")

        // prepare data
        val configurationStore = ConfigurationStore.getInstance()
        val incidentId = verbosePNData.incidentId

        // incident details check
        Log.v(LOG_TAG, "Requesting details for mission $incidentId")
        // The query runs only while the id is still in the set; otherwise the block yields null. A
        // null or invalid result leads to the fallback notification and a pid error.
        incident = Retry.withResult { if (incidentIdsInProcess.contains(incidentId)) cor.withContext{ Query3CachedFetcher.instance.queryIncidentData(incidentId, forceLoad = true) } else null }

        // choose update type to show in notification
        val updateType: NotificationsWrapper.IncidentUpdateType
        // The push tag decides how the notification presents the change: new, details update or
        // location update.
        when (pnData.tagNumber) {
            MmisCodes.NEW_INCIDENT_REQUEST ->  updateType = NotificationsWrapper.IncidentUpdateType.NEW
            MmisCodes.MISSION_DETAILS_UPDATE -> updateType = NotificationsWrapper.IncidentUpdateType.UPDATE
            MmisCodes.MISSION_LOCATION_UPDATE -> updateType = NotificationsWrapper.IncidentUpdateType.UPDATE_LOCATION
            else ->  updateType = NotificationsWrapper.IncidentUpdateType.NONE
        }

        // check the user is in mission if it's a new one
        if (incident != null && incident.isValid() && incidentIdsInProcess.contains(incidentId)) {
            // Reaching this point needs valid details and the id still in the set after the fetch.
            // A close push handled during the fetch sends control to the else branch.
            Log.d(LOG_TAG, "Received details for mission #$incidentId")
            // A null result means the configured user id is not listed among the incident's users.
            val thisUserActivity = incident.userInIncidentFor(configurationStore.userId)
            if (thisUserActivity == null) {

                // The incident is forgotten, a keep-alive ping is sent and the notification is
                // removed. The pid is marked neither done nor error.
                incidentIdsInProcess.remove(incidentId)

                JMCoroutines.launch { CommunicationMonitor.sendKeepAlivePing(CommunicationMonitor.KeepAliveReason.WTF, "Dude, User not in incident")}
                Log.w(LOG_TAG, "Received a notification for incident #$incidentId but the user is not in incident")
                NotificationsWrapper(context).removeNotification(incidentId)
                return false
            }

            // Only new-incident pushes are dropped when the incident is closed or the user was
            // removed. Updates for such incidents still continue.
            if (pnData.tagNumber == MmisCodes.NEW_INCIDENT_REQUEST && (incident.isClosed || incident.isUserRemoved(thisUserActivity.userStatus))) {
                Log.i(LOG_TAG, "Received a notification for incident #$incidentId but it's now irrelevant. Closed: ${incident.isClosed}, " +
                        "UserRemoved: ${incident.isUserRemoved(thisUserActivity.userStatus)}")
                // The notification is removed on the main thread, and false is returned without
                // marking the pid.
                JobManager.runMain {
                    NotificationsWrapper(context).removeNotification(incidentId)
                }
                return false
            }

            // if the user is in incident with pending status - mark as seen
            if (thisUserActivity.userStatus == StatusesInServer.SENT_TO_USER) {
                // A user still at SENT_TO_USER is reported as CALLED_FOR_EVENT, which acknowledges
                // the push to the server.
                IncidentStateActions.reportState(context, verbosePNData.incidentId, StatusesInServer.CALLED_FOR_EVENT)
            }


            // replace the details in pnData
            val pnDataFresh = VerbosePNData(verbosePNData)

            // read description
            var description = textForPushKind(pnData, incident)
            // Fresh fields go on a copy, so verbosePNData keeps the push's own values.
            pnDataFresh.description = description
            pnDataFresh.lastEventComment = incident.lastComment.orEmpty()
            pnDataFresh.incidentKindName = incident.incidentKindName

            // location
            pnDataFresh.locationDisplayedName = (
                if (pnData.updateType == PNData.UpdateType.DESTINATION_CHANGED)  {
                    // For a destination change the update text doubles as the location name. It
                    // falls back to the incident's location when the text is null.
                    description ?: incident.locationDisplayName.orEmpty()
                } else {
                    incident.locationDisplayName.orEmpty()
                }
            )

            // Priority comes from the fetched incident rather than from the push.
            pnDataFresh.priority = incident.priorityLevel

            // A NO_NOTIFICATION rule suppresses only the notification. The pid is still marked
            // done and listeners are still called.
            if (!PushIncidentBehaviourRules.instance.has(incidentId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)) {
                JobManager.runMain{ NotificationsWrapper(context).newIncidentNotification(pnDataFresh, updateType) }
            }

            // mark as handled successfully
            HandledPidManager.instance.markPidDone(pnDataFresh.pid)

            // Listeners receive the enriched copy, not the original push.
            pushNotificationsRegistrar.call(context, pnDataFresh)

        } else {
            // Details were not returned
            JobManager.runMain {
                // Without incident details, the text comes from the push alone, through
                // textForPushKind with no incident.
                verbosePNData.description = textForPushKind(pnData)
                NotificationsWrapper(context).newIncidentNotification(verbosePNData, updateType)
            }
            // mark as handled with an error
            HandledPidManager.instance.markPidError(pnData.pid)
        }

        // Always false: every path has already marked the pid done or error, or deliberately left
        // it unmarked.
        return false
    }

    /**
     * A new incident gets a fixed title. Details and location updates get text from
     * NotificationTexts, using the incident when given. Any other tag gets a generic updated text.
     */
    private fun textForPushKind(pnData: PNData, incident: Query3ForIncident? = null): String? {
        return when(pnData.tagNumber) {
            MmisCodes.NEW_INCIDENT_REQUEST -> getStr(context, R.string.newIncidentPopupTitle)
            MmisCodes.MISSION_DETAILS_UPDATE -> NotificationTexts(context).getStringForUpdateType(pnData, incident)
            MmisCodes.MISSION_LOCATION_UPDATE -> NotificationTexts(context).getStringForUpdateType(pnData, incident)
            else -> getStr(context, R.string.incidentUpdated)
        }
    }

    /**
     * Patches current User details
     */
    fun patchIncidentsFromPnData(pnData: PNData) {
        // Rewrites the locally stored active missions from the push alone. Example: missions [A,
        // B]; closing B leaves [A], and a new incident C gives [A, B, C] with C at
        // CALLED_FOR_EVENT.
        val userDetails = ConfigurationStore.getInstance().userDetails

        val list: List<UserDetails.MissionData> = when (pnData.tagNumber) {
            MmisCodes.NEW_INCIDENT_REQUEST -> userDetails.activeMissions.asList() + UserDetails.MissionData().fromIncidentDetails(pnData.incidentId, StatusesInServer.CALLED_FOR_EVENT)
            MmisCodes.INCIDENT_CLOSE -> userDetails.activeMissions.filter { it.incidentId != pnData.incidentId }
            MmisCodes.ESCORT_ACTIVATION -> userDetails.activeMissions.asList() + UserDetails.MissionData().fromIncidentDetails(pnData.incidentId, StatusesInServer.IN_PANIC)
            else -> userDetails.activeMissions.asList()
        }
        // The rebuilt list replaces the array on the same user details object, which is then
        // stored.
        userDetails.activeMissions = list.toTypedArray()

        // An SOS-related close also clears the SOS flag before the details are saved.
        if (isCloseReferringToSos(pnData))
            PanicModel.setUserInSosInUserDetails(false)

        // update store
        ConfigurationStore.getInstance().setUserDetails(context, userDetails, true)
    }

    /**
     * Actions with remote-control push notifications
     * @return True if handled
     */
    private suspend fun onRemoteControl(pnData: PNData): Boolean {

        // Action types with no branch do nothing here, but still reach the registrar call and
        // return true.
        when(pnData.actionType) {
            PNData.RemoteActionType.SYNC -> {
                // Configuration refresh is delegated to ShellService through an intent action.
                context.startService(Intent(context, ShellService::class.java).setAction(ShellService.REFRESH_CONFIGURATIONS_ACTION))
            }
            PNData.RemoteActionType.DISABLE -> {
                // A disable push is ignored for 60 seconds after login. Example: a login 30 s ago
                // is kept, and one 90 s ago is shut down.
                if (Authentication(context).secSinceLastLogin() > 60)
                    LifeCycleShell.getInstance().shutdownSystem(context, true, "Kick away push")
            }
            PNData.RemoteActionType.GPS -> {
                // Sends the best current location, allowing minor changes and older timestamps.
                LocationFacade.get(context).setSendMinorChanges(true).allowRetrospectiveTimeStamps(true).sendBestLocation()
            }
            PNData.RemoteActionType.WAKE_UP_CALL -> {
                // A missing wake-up payload is parsed as an empty string.
                val wakeUpCallMessage = WakeupCallMessage().parse(pnData.wakeUpCall ?: "")
                when (wakeUpCallMessage.purpose) {
                    // Both countdown purposes trigger the same reminder handling.
                    CountDownPanicHandler.ALARM_WARNING_PURPOSE -> CountDownPanicHandler.instance.onReminderEvent(context)
                    CountDownPanicHandler.TIME_UP_PURPOSE -> CountDownPanicHandler.instance.onReminderEvent(context)
                    "PingLocation" -> LocationFacade.reportNewLocation(context, LocationFacade.get(context).bestLocation(0L), true, true)
                    else -> { }
                }
            }
            PNData.RemoteActionType.KEEP_ALIVE -> {
                Log.d(LOG_TAG, "Keep alive")
                // The ping runs on the single push thread rather than the caller's.
                cor.withContext{
                    CommunicationMonitor.sendKeepAlivePing(CommunicationMonitor.KeepAliveReason.ECHO)
                }
            }
            PNData.RemoteActionType.REQUEST_LOGS -> {
                Log.d(LOG_TAG, "Request logs")
                // The collected log is sent without user interaction.
                LogCatCollector.sendLog(context, LogCatCollector.SendLogType.SILENT)
            }
            PNData.RemoteActionType.ECHO -> {
                Log.d(LOG_TAG, "Echo push")
                // echoPush does a blocking post, so it runs on the push thread.
                cor.withContext {
                    echoPush(pnData)
                }
            }
            else -> { }
        }

        // The result is ignored when called from onQuickResponsePushes. From process, true marks
        // the pid done.
        pushNotificationsRegistrar.call(context, pnData)
        return true
    }

    /**
     * Posts the raw push message back as an internal log entry of type Echo, with build and
     * platform details and error level 2, then logs whether the post succeeded.
     */
    private fun echoPush(pnData: PNData) {
        val transceiver = HttpTransceiver()
        val url = UriComposer().appendPath("Logs/InsertInternalLog/json/#org/#org").toString()
        val retcode: HttpRetcode = transceiver.post(url, JsonBuilder("Message" to pnData.rawData.message,
                "MessageType" to "Echo",
                "AppVersion" to BuildDetails.allAboutTheBuild(", "),
                "Platform" to BuildDetails.shortPlatformName("/"), "ErrorLevel" to 2).toString())

        // A failed result is included in the log line as text.
        val status = if (retcode.isSuccess) { "successfully" } else { "with a failure $retcode" }
        Log.d(LOG_TAG, "Echo sent $status")
    }

    /**
     * Shows a preliminary notification for a new incident before its details are fetched. The same
     * NO_NOTIFICATION rule is respected.
     */
    fun setAlertOnNewIncident(pnData: VerbosePNData) {
        if (pnData.tagNumber == MmisCodes.NEW_INCIDENT_REQUEST && !PushIncidentBehaviourRules.instance.has(pnData.incidentId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION)) {
            launchUI { NotificationsWrapper(context).newIncidentPreliminaryNotification(pnData) }
        }
    }

    companion object  {

        /**
         * Tag shared by all log lines of the analyser.
         */
        private const val LOG_TAG = "PNAnalyser"

        /** Single thread context for push processing */
        internal val cor by lazy { Cor(Cor.singleThreadContext("PNA")) }

        /**
         * Analyze pn and quickly execute if needed.
         * @return True if should cut the chain right here.
         */
        fun onQuickResponsePushes(context: Context, pnData: PNData): Boolean {
            // Every push is reported before its tag is checked.
            CommunicationMonitor.reportPush()

            return when(pnData.tagNumber) {
                MmisCodes.REMOTE_CONTROL -> {

                    // Remote control runs on a UI coroutine of a new analyser, outside process. So
                    // no pid is marked, and true tells the caller to stop the chain.
                    launchUI { PushNotificationAnalyser(context).onRemoteControl(pnData) }
                    true
                }
                else -> false
            }
        }

        /**
         * True only for INCIDENT_CLOSE when prev_status equals 151. A missing attribute reads as
         * "---", and any exception gives false.
         */
        private fun isCloseReferringToSos(pnData: PNData): Boolean = pnData.tagNumber == MmisCodes.INCIDENT_CLOSE && try { pnData.getAttribute("prev_status", "---") == "151" } catch (e: Exception) { false }
    }

}
