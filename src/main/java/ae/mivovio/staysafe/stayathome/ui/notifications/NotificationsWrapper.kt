/*
 * Builds status-bar notifications for incidents, SOS closure, messages, push-to-talk and
 * connection events, and cancels them with the same tag and id they were posted with. Every
 * notification is built by the companion's builder, which first creates the Android O channel it
 * needs, so callers never create channels themselves. A tap either starts an activity through a
 * PendingIntent with FLAG_ACTIVITY_NEW_TASK, or hands an action intent from
 * NotificationIntentFactory to a service. Android keys a posted notification by tag plus id, so
 * incident 4 under "incident" and the online notice, id 4 under "general", stay apart, while a
 * second post with the same pair replaces the first.
 */
package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenBundleData
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts and removes the app's status-bar notifications. Each kind has its own tag, so the ids of
 * incidents, messages and voice channels never clash.
 */
class NotificationsWrapper(context: Context) {

    /**
     * Holds the application context, so the wrapper keeps no reference to an Activity passed in
     * and may outlive it.
     */
    private val context: Context = context.applicationContext

    enum class IncidentUpdateType { NEW, UPDATE, UPDATE_LOCATION, NONE }

    enum class VLMessageKind { VOICE, TEXT }

    /**
     * Looked up again on each use rather than stored.
     */
    private val manager: NotificationManagerCompat
        get() = NotificationManagerCompat.from(context)

    /** Shows or refreshes the notification of an incident, with accept / en route / reject actions on a new one */
    fun newIncidentNotification(pnData: VerbosePNData, updateType: IncidentUpdateType) {
        val title = NotificationTexts(context).incidentAlertTitle(pnData)
        // Null or empty parts are dropped, so a missing location leaves just the description, and
        // if both are missing the body is empty.
        val body = listOf(pnData.description, pnData.locationDisplayedName)
            .filter { !it.isNullOrEmpty() }.joinToString("\n")
        val builder = builder(CHANNEL_INCIDENTS, title, body)
            .setContentIntent(activityIntent(incidentId(pnData.incidentId), openIncidentIntent(pnData)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
        // Only a new incident gets the three action buttons; an update reposts under the same tag
        // and id, which replaces the whole notification, so the buttons disappear.
        if (updateType == IncidentUpdateType.NEW) {
            val factory = NotificationIntentFactory(context)
            builder.addAction(0, getStr(context, R.string.start_accept),
                incidentActionIntent(factory.createActionIntent(NotificationIntentFactory.Type.ACCEPT, pnData.incidentId, true), pnData.incidentId))
            builder.addAction(0, getStr(context, R.string.enRoute),
                incidentActionIntent(factory.createActionIntent(NotificationIntentFactory.Type.EN_ROUTE, pnData.incidentId, true), pnData.incidentId))
            builder.addAction(0, getStr(context, R.string.start_reject),
                incidentActionIntent(factory.createActionIntent(NotificationIntentFactory.Type.REJECT, pnData.incidentId, true), pnData.incidentId))
        }
        // Same tag and id as the preliminary notice, so the detailed notification replaces it.
        manager.notify(TAG_INCIDENT, incidentId(pnData.incidentId), builder.build())
    }

    /** A first notice of a new incident, shown before its details arrive */
    fun newIncidentPreliminaryNotification(pnData: PNData) {
        val title = getStr(context, R.string.ringtoneNewIncident)
        // The title is the new-incident text followed by the incident id, e.g. "<text> 42".
        val builder = builder(CHANNEL_INCIDENTS, "$title ${pnData.incidentId}", getStr(context, R.string.newIncidentPopupTitle))
            .setContentIntent(activityIntent(incidentId(pnData.incidentId), openIncidentIntent(pnData)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        manager.notify(TAG_INCIDENT, incidentId(pnData.incidentId), builder.build())
    }

    /** The incident was closed: tapping acknowledges the closure and opens the incident */
    fun showCancelEventNotification(pnData: PNData) {
        val intent = NotificationIntentFactory(context)
            .createActionIntent(NotificationIntentFactory.Type.CLOSED_MISSION, pnData.incidentId, true)
        // Both helpers change the intent, so they must run before serviceIntent wraps it, because
        // the PendingIntent keeps the intent as it was at that moment.
        NotificationIntentFactory.attachIncidentData(intent, pnData)
        NotificationIntentFactory.shouldLaunchIncident(intent, true)
        val title = getStr(context, R.string.incidentXClosed, pnData.incidentId)
        val builder = builder(CHANNEL_INCIDENTS, title, NotificationTexts(context).getStringForUpdateType(pnData))
            .setContentIntent(serviceIntent(intent, incidentId(pnData.incidentId)))
        // Reposts over the incident's own notification, so an open alert for this incident is
        // replaced by the closure notice.
        manager.notify(TAG_INCIDENT, incidentId(pnData.incidentId), builder.build())
    }

    /** The user's SOS was closed by the server: tapping opens the hub, the action reopens the SOS */
    fun showSOSCancelledNotification(pnData: PNData) {
        val factory = NotificationIntentFactory(context)
        val click = factory.createActionIntent(NotificationIntentFactory.Type.CLICK_CLOSED_SOS, pnData.incidentId, true)
        NotificationIntentFactory.attachIncidentData(click, pnData)
        NotificationIntentFactory.shouldLaunchIncident(click, true)
        val reopen = factory.createActionIntent(NotificationIntentFactory.Type.REOPEN_CLOSED_SOS, pnData.incidentId, true)
        // The tap and the reactivate button use request codes 1 and 2, so the two service
        // PendingIntents stay separate whatever their extras.
        val builder = builder(CHANNEL_SOS, getStr(context, R.string.sos), getStr(context, R.string.server_stopped_sos_renew))
            .setContentIntent(serviceIntent(click, ID_SOS_CANCELLED))
            .addAction(0, getStr(context, R.string.reactivate), serviceIntent(reopen, ID_SOS_CANCELLED + 1))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        manager.notify(TAG_SOS_CANCELLED, ID_SOS_CANCELLED, builder.build())
    }

    /**
     * Cancels by the fixed tag and id, so it can be called whether or not the notice is shown.
     */
    fun removeSOSCancelledNotification() {
        manager.cancel(TAG_SOS_CANCELLED, ID_SOS_CANCELLED)
    }

    /** A new message arrived: tapping opens it in the messages screen */
    fun newMessageNotification(pnData: PNData) {
        // Keyed by the testId: removeMessageNotification maps its argument the same way, so
        // callers must pass that same value to remove it.
        val bundle = ScreenFactory.generateOpenMessageArgumentsBundle(pnData.orgId, pnData.userId, pnData.testId)
        val intent = ScreenFactory.goToScreenIntent(context, ScreenNames.MESSAGES, 0, true, bundle)
        // Only verbose push data carries a description; any other data gives an empty body.
        val body = (pnData as? VerbosePNData)?.description ?: ""
        val builder = builder(CHANNEL_MESSAGES, getStr(context, R.string.newMessageArrived), body)
            .setContentIntent(activityIntent(messageId(pnData.testId), intent))
        manager.notify(TAG_MESSAGE, messageId(pnData.testId), builder.build())
    }

    fun removeMessageNotification(messageId: Long) {
        manager.cancel(TAG_MESSAGE, messageId(messageId))
    }

    /** An invitation to a push-to-talk group: tapping opens the PTT screen with the invitation */
    fun onInvitationToPttGroup(pnData: PTTPNData) {
        val bundle = Bundle()
        bundle.putBundle(ScreenBundleData.PTT_INVITATION_BUNDLE_EXTRA, pnData.toBundle())
        val intent = NotificationIntentFactory(context)
            .createActionIntent(NotificationIntentFactory.Type.OPEN_PTT_FOR_INCIDENT, bundle, true)
        // Falls back to the group name when the display text is empty.
        val text = pnData.display.ifEmpty { pnData.pttGroupName }
        // The hash of the channel id is both the notification id and the request code, so a repeat
        // invitation to the same channel replaces the earlier one.
        val id = pnData.pttChannelId.hashCode()
        val builder = builder(CHANNEL_PTT, getStr(context, R.string.pttChannels), text)
            .setContentIntent(serviceIntent(intent, id))
        manager.notify(TAG_PTT_INVITATION, id, builder.build())
    }

    /** A voice or text message came in on a push-to-talk channel the user is not looking at */
    fun showVLMessage(channelName: String?, channelId: String?, text: String?, kind: VLMessageKind, sound: Uri?) {
        // Voice messages show a fixed text instead of the payload.
        val body = if (kind == VLMessageKind.TEXT) text.orEmpty() else getStr(context, R.string.start_notification_voice_message)
        val intent = ScreenFactory.goToScreenIntent(context, ScreenNames.PTT, 0, true, null)
        val builder = builder(CHANNEL_PTT, channelName.orEmpty(), body)
            .setContentIntent(activityIntent(channelId.hashCode(), intent))
        // On Android O and later the channel's sound applies and the builder's sound is ignored,
        // so this only has an effect on older versions.
        if (sound != null) builder.setSound(sound)
        manager.notify(TAG_VL_MESSAGE, channelId.hashCode(), builder.build())
    }

    fun removeVLMessage(channelId: String?) {
        manager.cancel(TAG_VL_MESSAGE, channelId.hashCode())
    }

    /** Shows the unit assignment change; [remove] takes the notification away instead */
    fun onUnitAssignmentChanged(title: String, body: String, remove: Boolean = false) {
        // When removing, title and body are ignored.
        if (remove) {
            manager.cancel(TAG_GENERAL, ID_UNIT)
            return
        }
        val intent = ScreenFactory.goToHubActivityIntent(context)
        // ID_UNIT is both the id and the request code; it equals the SOS reactivate code 2, but
        // that one is a service PendingIntent, so the two never match.
        manager.notify(TAG_GENERAL, ID_UNIT, builder(CHANNEL_GENERAL, title, body).setContentIntent(activityIntent(ID_UNIT, intent)).build())
    }

    fun showReturnedToActiveLocationNotification() {
        val intent = ScreenFactory.goToHubActivityIntent(context)
        val builder = builder(CHANNEL_GENERAL, getStr(context, R.string.app_name), getStr(context, R.string.start_notification_back_to_active_location))
            .setContentIntent(activityIntent(ID_ACTIVE_LOCATION, intent))
        manager.notify(TAG_GENERAL, ID_ACTIVE_LOCATION, builder.build())
    }

    /** The user is online again; [audible] false posts it silently */
    fun showReturnedToOnlineNotification(audible: Boolean) {
        val intent = ScreenFactory.goToHubActivityIntent(context)
        // The quiet channel has low importance, so on Android O and later the notice makes no
        // sound; before O the low priority does the same.
        val builder = builder(if (audible) CHANNEL_GENERAL else CHANNEL_QUIET, getStr(context, R.string.app_name), getStr(context, R.string.start_notification_back_online))
            .setContentIntent(activityIntent(ID_ONLINE, intent))
            .setPriority(if (audible) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW)
        manager.notify(TAG_GENERAL, ID_ONLINE, builder.build())
    }

    /**
     * Cancels only under the incident tag and returns this, so removals can be chained.
     */
    fun removeNotification(incidentId: Long): NotificationsWrapper = removeNotification(incidentId(incidentId))

    fun removeNotification(notificationId: Int): NotificationsWrapper {
        manager.cancel(TAG_INCIDENT, notificationId)
        return this
    }

    private fun openIncidentIntent(pnData: PNData): Intent {
        // The push data goes along under PUSH_DATA to the responder screen.
        val bundle = ScreenFactory.generateOpenMissionArgumentsBundle(pnData.orgId, pnData.userId, pnData.incidentId)
        bundle.putBundle(ScreenBundleData.PUSH_DATA, pnData.toBundle())
        return ScreenFactory.goToScreenIntent(context, ScreenNames.RESPONDER, pnData.incidentId, true, bundle)
    }

    private fun builder(channel: String, title: String, body: String): NotificationCompat.Builder =
        Companion.builder(context, channel, title, body)

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an Activity; addFlags
     * also changes the caller's intent object.
     */
    private fun activityIntent(requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PENDING_FLAGS)

    /**
     * By default the request code is the hash of the action type extra, or 0 when it is absent, so
     * intents with the same action type share one PendingIntent.
     */
    private fun serviceIntent(intent: Intent, requestCode: Int = intent.getStringExtra("ActionTypeExtra").hashCode()): PendingIntent =
        PendingIntent.getService(context, requestCode, intent, PENDING_FLAGS)

    /**
     * Mixes the incident id into the request code, e.g. type "X" and incident 42 give
     * "X42".hashCode(), so the three buttons of one incident, and the same button of two
     * incidents, resolve to separate PendingIntents.
     */
    private fun incidentActionIntent(intent: Intent, incidentId: Long): PendingIntent =
        serviceIntent(intent, (intent.getStringExtra("ActionTypeExtra") + incidentId).hashCode())

    companion object {
        private const val CHANNEL_INCIDENTS = "incidents"
        private const val CHANNEL_MESSAGES = "messages"
        private const val CHANNEL_SOS = "sos"
        private const val CHANNEL_PTT = "ptt"
        private const val CHANNEL_GENERAL = "general"
        private const val CHANNEL_SERVICE = "service"
        private const val CHANNEL_QUIET = "quiet"

        private const val TAG_INCIDENT = "incident"
        private const val TAG_MESSAGE = "message"
        private const val TAG_SOS_CANCELLED = "sosCancelled"
        private const val TAG_PTT_INVITATION = "pttInvitation"
        private const val TAG_VL_MESSAGE = "vlMessage"
        private const val TAG_GENERAL = "general"
        private const val TAG_KICKED_AWAY = "kickedAway"

        private const val ID_SOS_CANCELLED = 1
        private const val ID_UNIT = 2
        private const val ID_ACTIVE_LOCATION = 3
        private const val ID_ONLINE = 4
        private const val ID_KICKED_AWAY = 5

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent; FLAG_IMMUTABLE
        // exists from API 23, and from API 31 a mutability flag is required.
        private val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        /** Incident ids are longs; a notification id is an int */
        private fun incidentId(incidentId: Long): Int = incidentId.toInt()

        // toInt keeps only the low 32 bits, so ids outside the Int range wrap; e.g. 4294967297
        // becomes 1.
        private fun messageId(messageId: Long): Int = messageId.toInt()

        /** The notification of the foreground service; tapping it opens the app */
        fun startForegroundWithNotification(context: Context): Notification {
            val intent = Intent(context, SplashActivity::class.java)
            // Marked ongoing and not cancelled on tap, overriding the shared builder's
            // auto-cancel, so it stays while the service runs.
            return builder(context, CHANNEL_SERVICE, context.getStr(R.string.app_name), context.getStr(R.string.start_notification_running))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PENDING_FLAGS))
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }

        /** Tells the user that another device logged in with the same account */
        fun kickedAwayNotification(context: Context) {
            val intent = Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val notification = builder(context, CHANNEL_GENERAL, context.getStr(R.string.app_name), context.getStr(R.string.youWereLoggedOutByAnotherDevice))
                .setContentIntent(PendingIntent.getActivity(context, ID_KICKED_AWAY, intent, PENDING_FLAGS))
                .build()
            // Posted under its own tag, so removeKickedAwayNotification can cancel it without
            // touching other notices.
            NotificationManagerCompat.from(context).notify(TAG_KICKED_AWAY, ID_KICKED_AWAY, notification)
        }

        fun removeKickedAwayNotification(context: Context) {
            NotificationManagerCompat.from(context).cancel(TAG_KICKED_AWAY, ID_KICKED_AWAY)
        }

        fun removeSosCancelledNotification(context: Context) {
            // Builds a throwaway wrapper only to reach the instance method.
            NotificationsWrapper(context).removeSOSCancelledNotification()
        }

        fun removeAllNotifications(context: Context) {
            // Clears the notifications this app posted, across all tags and ids.
            NotificationManagerCompat.from(context).cancelAll()
        }

        private fun builder(context: Context, channel: String, title: String, body: String): NotificationCompat.Builder {
            // The channel is created first because on Android O and later a notification posted to
            // a channel that does not exist is not shown.
            createChannel(context, channel)
            return NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_bell_white_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
        }

        private fun createChannel(context: Context, channel: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as it is, so changing a name or importance below only
            // affects installs where that channel has not been created yet.
            if (manager.getNotificationChannel(channel) != null) return
            // CHANNEL_GENERAL has no branch of its own and takes the default: the app name with
            // default importance.
            val (name, importance) = when (channel) {
                CHANNEL_INCIDENTS -> R.string.incidents to NotificationManager.IMPORTANCE_HIGH
                CHANNEL_MESSAGES -> R.string.messages to NotificationManager.IMPORTANCE_DEFAULT
                CHANNEL_SOS -> R.string.sos to NotificationManager.IMPORTANCE_HIGH
                CHANNEL_PTT -> R.string.pttChannels to NotificationManager.IMPORTANCE_DEFAULT
                CHANNEL_SERVICE -> R.string.start_notification_running to NotificationManager.IMPORTANCE_LOW
                CHANNEL_QUIET -> R.string.app_name to NotificationManager.IMPORTANCE_LOW
                else -> R.string.app_name to NotificationManager.IMPORTANCE_DEFAULT
            }
            manager.createNotificationChannel(NotificationChannel(channel, context.getStr(name), importance))
        }
    }
}
