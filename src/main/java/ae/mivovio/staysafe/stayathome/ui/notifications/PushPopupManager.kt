package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData.UpdateType
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericAssignedToUnit
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericRemovedFromUnit
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushIncidentBehaviourRules
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements any popup the app should show onPushReceived when in foreground or already has on screen
 */
class PushPopupManager(private val context: Context) {
    companion object {
        /**
         * Both unit popups share this one slot, so a new unit popup replaces the previous one. The
         * value is 2^56 = 72,057,594,037,927,936.
         */
        const val UNIT_DIALOGUES_ID: Long = 1L.shl(56)
    }

    private var callback: OnNavigateToIncident? = null
    private var navigateToMessageCallback: OnNavigateToIncident? = null
    private val openDialoguesManager =
        OpenDialoguesManager()
    private val incidentChangeListener = OnIncidentChangeListener()

    /**
     * Register listeners and prepare resources
     */
    fun init() {
        //We want to know when any incident changes status, so we can clear the opened dialogue when that happens
        IncidentChangeRegistrar.register(incidentChangeListener)
    }

    /**
     * Release any resources held when we no longer need the manager
     */
    fun shutdown() {
        // The inner listener holds this manager and its context, so it must be removed to stop
        // callbacks and release them.
        IncidentChangeRegistrar.remove(incidentChangeListener)
    }

    /**
     * Set the interested activity
     * @param navigateToMissionRunnable the activity that will react to notifications clicks
     */
    fun setNavigateToMissionCallback(
        navigateToMissionRunnable: OnNavigateToIncident,
        navigateToMessageCallback: OnNavigateToIncident
    ): PushPopupManager {
        // Both callbacks stay null until this is called; a tap before then closes the dialog
        // without navigating.
        callback = navigateToMissionRunnable
        this.navigateToMessageCallback = navigateToMessageCallback
        return this
    }

    /**
     * Handle a received push and show the popup requested.
     * @param pnData info from the push
     */
    fun handlePopupOnPush(pnData: PNData) {
        val incidentId = pnData.incidentId
        // Any dialog already open for this incident is cancelled before dispatch, even when the
        // tag matches no branch below or the new popup is suppressed.
        openDialoguesManager.cancelById(incidentId)
        val verboseData = pnData as? VerbosePNData ?: VerbosePNData(pnData)
        when (verboseData.tagNumber) {
            110 -> onCloseMessage(verboseData)
            103 -> onIncidentUpdate(verboseData)
            104 -> onIncidentUpdate(verboseData)
            102 -> when {
                // NO_NOTIFICATION only suppresses the new-incident popup; the earlier dialog for
                // the incident was still cancelled above.
                PushIncidentBehaviourRules.instance.has(
                    incidentId,
                    PushIncidentBehaviourRules.Rules.NO_NOTIFICATION
                ) -> {
                }
                else -> onNewIncident(verboseData)
            }
            120 -> onMessagePush(verboseData)
        }
    }

    /**
     * For non incident pushes show whatever it's needed
     */
    fun handlePopupOnPush(pushData: PNGenPayload) {
        when (pushData) {
            is PNGenericRemovedFromUnit -> onRemovedFromUnit(pushData)
            is PNGenericAssignedToUnit -> onAssignedToUnit(pushData)
        }
    }

    /**
     * For push of new message received
     * @param pushData data from the push
     */
    private fun onMessagePush(pushData: VerbosePNData) {
        // Message dialogs are not stored in the manager, so later pushes or incident changes never
        // close them.
        AlertDialog.Builder(context)
            .setMessage(getStr(context, R.string.newMessageArrived))
            .setPositiveButton(getStr(context, R.string.show)) { dialog, _ ->
                dialog.dismiss()
                navigateToMessageCallback?.navigate(pushData)
            }
            .setNegativeButton(getStr(context, R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Shows a dialog for incident cancellation
     * @param pushData data from the push
     */
    private fun onCloseMessage(pushData: VerbosePNData) {
        val id = pushData.incidentId
        val reason = pushData.reason
        val strReason = when (reason) {
            PNData.IncidentCancellationReason.ABORTED_FROM_INCIDENT -> getStr(
                context,
                R.string.abortedFromIncidentForMissionX,
                id
            )
            PNData.IncidentCancellationReason.INCIDENT_CLOSED -> getStr(context, R.string.incidentXClosed, id)
            else -> return
        }
        // Not cancelable, so the dialog closes through OK, which reports the acknowledgement, or
        // through the manager.
        val builder = AlertDialog.Builder(context)
            .setMessage(strReason)
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setOnCancelListener(OnDismissListener(id))
            .setPositiveButton(
                android.R.string.ok,
                OnAcknowledgeListener(pushData.incidentId, pushData.reason)
            )
            .setOnDismissListener { _ -> openDialoguesManager.checkOut(id) }
        openDialoguesManager[id] = builder.show()
    }

    /**
     * Show after removal from unit
     * @param pushData data from the push
     */
    private fun onRemovedFromUnit(pushData: PNGenericRemovedFromUnit) {
        val texts = NotificationTexts(context)
        val (formattedTitle, formattedBody) = texts.removedFromUnitTexts(pushData)
        // There is no checkOut here; sanitise drops the entry once the dialog is no longer
        // showing. Dismissal resets the unit assignment notification with empty texts.
        openDialoguesManager[UNIT_DIALOGUES_ID] = AlertDialog.Builder(context)
            .setMessage(formattedBody)
            .setTitle(formattedTitle)
            .setPositiveButton(getStr(context, android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { _ ->
                NotificationsWrapper(
                    context
                ).onUnitAssignmentChanged(
                    "",
                    "",
                    true
                )
            }
            .show()
    }

    /**
     * Show the assigned to unit popup
     * @param pushData data from the push
     */
    private fun onAssignedToUnit(pushData: PNGenericAssignedToUnit) {
        val texts = NotificationTexts(context)
        val (formattedTitle, formattedBody) = texts.assignedToUnitTexts(pushData)

        openDialoguesManager[UNIT_DIALOGUES_ID] = AlertDialog.Builder(context)
            .setMessage(formattedBody)
            .setTitle(formattedTitle)
            .setPositiveButton(getStr(context, android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { _ ->
                NotificationsWrapper(
                    context
                ).onUnitAssignmentChanged(
                    "",
                    "",
                    true
                )
            }
            .show()
    }

    /**
     * View to be presented when a new incident popups
     * @param pushData data from the push
     */
    private fun onNewIncident(pushData: VerbosePNData) {
        val formattedTitle = getStr(context, R.string.newIncidentPopupTitle)
        // The incident kind is in bold and the location in italics on the next line.
        val formattedBody = Html.fromHtml("<b>${
            pushData.incidentKindName
        }</b><br/><i>${
            pushData.locationDisplayedName
        }</i>")

        val builder = AlertDialog.Builder(context)
            .setTitle(formattedTitle)
            .setMessage(formattedBody)
            .setPositiveButton(getStr(context, R.string.show)) { _, _ ->
                removeNotificationWithIncidentId(pushData.incidentId)
                callback?.navigate(pushData)
            }
            .setNegativeButton(getStr(context, R.string.close)) { _, _ -> }
            .setOnDismissListener { _ -> openDialoguesManager.checkOut(pushData.incidentId) }
        openDialoguesManager[pushData.incidentId] = builder.show()
    }

    /**
     * Display an  update popup
     * @param pushData data from the push
     */
    private fun onIncidentUpdate(pushData: VerbosePNData) {
        val id = pushData.incidentId
        //Changes according to the push.
        val texts = NotificationTexts(context)
        val formattedTitle = texts.incidentAlertTitle(pushData)
        // Tag 104 shows the location, and tag 103 shows the description, falling back to the
        // update-type text when the description is null or empty.
        val formattedSubTitle = when (pushData.tagNumber) {
            104 -> pushData.locationDisplayedName
            103 ->
                pushData.description.orIfNullOrEmpty(texts.getStringForUpdateType(pushData))
            else -> ""
        }
        // Tag 104 always pops up; a 103 push with update type NONE gets a toast and no dialog, so
        // nothing is stored for it.
        if (!shouldPopup(pushData)) {
            Toast.makeText(context, "$formattedTitle\n$formattedSubTitle", Toast.LENGTH_LONG)
                .show()
            return
        }
        val builder = AlertDialog.Builder(context)
            .setTitle(formattedTitle)
            .setMessage(formattedSubTitle)
            .setOnCancelListener(OnDismissListener(id))
            .setPositiveButton(getStr(context, R.string.show)) { _, _ ->
                removeNotificationWithIncidentId(id)
                // The name of the top back-stack entry is used as the fragment tag for the lookup.
                val fragment =
                    ((context as? AppCompatActivity)?.supportFragmentManager
                        ?.takeIf { it.backStackEntryCount > 0 }?.let {
                        it.findFragmentByTag(
                            it.getBackStackEntryAt(it.backStackEntryCount - 1).name
                        )
                    }) as? CustomArgsFragment
                // Navigation is skipped only when the fragment on top of the back stack takes the
                // push itself; a missing or other fragment means the callback navigates.
                if (fragment?.willReceiveEvent(
                        CustomArgsFragment.EventKinds.PUSH,
                        pushData
                    ) != true
                )
                    callback?.navigate(pushData)
            }
            .setNegativeButton(getStr(context, R.string.cancel)) { dlg, _ ->
                removeNotificationWithIncidentId(id)
                // Dismisses this dialog and also cancels whatever is stored under the incident id.
                openDialoguesManager.remove(dlg, id)
            }
            .setOnDismissListener { openDialoguesManager.checkOut(id) }
        openDialoguesManager[id] = builder.show()
    }

    /**
     * Remove incident alert notification if any
     * @param incidentId id
     */
    private fun removeNotificationWithIncidentId(incidentId: Long): NotificationsWrapper {
        return NotificationsWrapper(context).removeNotification(incidentId)
    }

    /**
     * Check whether the sent push should result to a popup.
     * @param pnData data from the sent push
     * @return *true* if we should present a popup - *false* otherwise
     */
    private fun shouldPopup(pnData: PNData): Boolean = when (pnData.tagNumber) {
        110, 102, 120, 310, 104 -> true
        700 -> false
        // This when has no else, so every UpdateType constant must be listed and a new constant
        // will not compile until it is placed here. Only NONE is shown as a toast instead of a
        // dialog.
        103 -> when (pnData.updateType) {
            UpdateType.LOCATION_UPDATE, UpdateType.FORM_VALUES, UpdateType.MANUAL_STATUS,
            UpdateType.DESTINATION_CHANGED, UpdateType.DYNAMIC_REPORT, UpdateType.SLA_ARRIVAL_TIME_CHANGED,
            UpdateType.MISSION_KIND, UpdateType.NEW_MESSAGE, UpdateType.PRIORITY, UpdateType.CALLER_DETAILS_CHANGED,
            UpdateType.FIRST_RESPONDER_ARRIVED, UpdateType.FLASH_UPDATE, UpdateType.OTHER -> true
            UpdateType.NONE -> false
        }
        else -> false
    }

    /**
     * Listener for incident status changes. Needed to know when to close incident dialogues
     */
    private inner class OnIncidentChangeListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        /**
         * A change into any of these statuses closes the incident's dialog just as a close event
         * does.
         */
        private val closingStatuses = setOf(20, 300, 301)

        override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event, incidentId: Long, statusId: Int) {
            when {
                eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE ||
                (eventType == IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE && statusId in closingStatuses)
                -> openDialoguesManager.cancelById(incidentId)
            }
        }
    }

    /**
     * Convenience class for managing incident update/new incident dialogues. A use case is
     * when opened dialogue gets stale as a pushReceived comes in about the same incident. In that
     * case the old is cancelled its place is taken by a newly created.
     */
    private class OpenDialoguesManager {
        /**
         * Weak references keep the map from holding dialogs, and the activity context they carry,
         * after they close. set, cancelById and remove defer their work through launchUI, while
         * checkOut runs immediately on the caller's thread.
         */
        private val inventory = ConcurrentHashMap<Long, WeakReference<Dialog>>()

        /**
         * Dismisses the given dialogue and cancels the one stored under the provided id
         * @param dialogInterface the dialogue to dismiss
         * @param incidentId the id of the dialogue to be cancelled
         */
        fun remove(dialogInterface: DialogInterface?, incidentId: Long) {
            launchUI {
                dialogInterface?.dismiss()
                cancelById(incidentId)
                sanitise()
            }
        }

        /**
         * Store a dialogue with id provided
         * @param id the id to which the provided dialogue corresponds
         * @param dialogue the interested dialogue to store
         */
        operator fun set(id: Long, dialogue: Dialog) {
            launchUI {
                try {
                    // put returns the reference previously stored under this id, so a dialog still
                    // showing for the same key is dismissed and the new one takes its place.
                    inventory.put(id, WeakReference(dialogue))?.run {
                        get()?.run {
                            if (isShowing) dismiss()
                        }
                    }
                    // Runs after builder.show(), so the new dialog is already showing and
                    // survives; sanitise drops every entry whose dialog was collected or is no
                    // longer showing.
                    sanitise()
                } catch (tae: Exception) {
                    // Failures are ignored
                }
            }
        }

        /**
         * Will find and dismiss the dialog corresponding to the provided id
         * @param id the id of the dialog to be dismissed
         */
        fun cancelById(id: Long) {
            launchUI {
                try {
                    // The entry is removed even when its dialog is already gone or hidden; dismiss
                    // is called only on a dialog still showing.
                    inventory.remove(id)?.get()?.takeIf(Dialog::isShowing)?.dismiss()
                    sanitise()
                } catch (tae: Exception) {
                    // Failures are ignored
                }
            }
        }

        /**
         * Removes dialogue corresponding to provided id
         * @param id the id of the dialogue to be removed
         */
        fun checkOut(id: Long) {
            // This runs synchronously from dismiss listeners, so the entry disappears as soon as
            // the dialog closes.
            if (inventory[id]?.get()?.isShowing != true) inventory.remove(id)
            sanitise()
        }

        /**
         * Clear inventory from empty or unshowed weak refs
         */
        private fun sanitise() {
            val toDelete = inventory.entries
                .filter { it.value.get()?.isShowing != true }
                .map { it.key }

            toDelete.forEach(inventory::remove)
        }
    }

    /**
     * Called when the plain acknowledge event should be fired
     */
    private inner class OnAcknowledgeListener internal constructor(
        private val incidentId: Long,
        private val reason: PNData.IncidentCancellationReason?
    ) :
        DialogInterface.OnClickListener {

        override fun onClick(dialogue: DialogInterface, which: Int) {
            removeNotificationWithIncidentId(incidentId)
            // A null reason is reported as NONE. The notification is removed and the
            // acknowledgement sent before the dialog is dismissed.
            IncidentStateActions.reportAcknowledgeForClosureReason(
                context, incidentId,
                reason ?: PNData.IncidentCancellationReason.NONE
            )
            openDialoguesManager.remove(dialogue, incidentId)
        }
    }

    /**
     * Removes the dialogue from the open ones when it gets cancelled
     */
    private inner class OnDismissListener(private val incidentId: Long) :
        DialogInterface.OnCancelListener {

        /**
         * This is reached only when the dialog is cancelled, not when it is dismissed.
         */
        override fun onCancel(dialogue: DialogInterface) {
            openDialoguesManager.remove(dialogue, incidentId)
        }
    }

    /**
     * Implemented by the listener that reacts to notification clicks/taps. The idea is to forward the push
     * data to the activity that handles navigation.
     */
    interface OnNavigateToIncident {
        /**
         * Called when the listener should execute the navigation logic
         * @param pnData the data of the push that was clicked/tapped
         */
        fun navigate(pnData: PNData)
    }
}
