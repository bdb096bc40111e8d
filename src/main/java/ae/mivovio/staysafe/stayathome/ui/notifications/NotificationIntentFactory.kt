package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData

import android.content.Context
import android.content.Intent
import android.os.Bundle

class NotificationIntentFactory(context: Context) {
  /**
   * Keeps the application context rather than the passed one, so a long-lived factory does not
   * hold on to an Activity.
   */
  private val context = context.applicationContext

  /**
   * Constants travel as their names in intents, so renaming one makes intents already issued
   * resolve to NONE in getActionType.
   */
  enum class Type {
    NONE,
    ACCEPT,
    EN_ROUTE,
    REJECT,
    CLICK_CLOSED_SOS,
    REOPEN_CLOSED_SOS,
    CLOSED_MISSION,
    OPEN_SOS_ACTIVITY,
    OPEN_PTT_FOR_INCIDENT
  }

  /** Create intent to enact [type] action on mission with id [missionId] */
  fun createActionIntent(type: Type, missionId: Long, fromNotification: Boolean): Intent =
    Intent(context, ShellService::class.java).setAction(ShellService.ACTION_NOTIFICATION)
      .putExtra(ACTION_TYPE_EXTRA, type.name).putExtra(MISSION_ID_EXTRA, missionId)
      .putExtra(FROM_NOTIFICATION_EXTRA, fromNotification).setFlags(COMMON_FLAGS)

  /** Create intent to enact [type] action; [argumentsBundle], if non-null, is
   * passed along as the fragment parameters.
   */
  fun createActionIntent(
    type: Type, argumentsBundle: Bundle?, fromNotification: Boolean
  ): Intent = Intent(context, ShellService::class.java).setAction(ShellService.ACTION_NOTIFICATION)
    .putExtra(ACTION_TYPE_EXTRA, type.name)
    .putExtra(FROM_NOTIFICATION_EXTRA, fromNotification).also {
      // The literal key must match the one read back in getBundle.
      if (argumentsBundle != null)
        it.putExtra("FragmentParamsExtra", argumentsBundle)
    }.setFlags(COMMON_FLAGS)

  /** Extract the action type from passed parameters, or [Type.NONE] if there is none */
  fun getActionType(parameters: Bundle): Type =
    try {
      // A missing type becomes an empty name, which valueOf rejects like any unknown name, so both
      // yield NONE.
      Type.valueOf(parameters.getString(ACTION_TYPE_EXTRA) ?: "")
    } catch (_: Exception) { Type.NONE }

  /**
   * -1 when absent; the Bundle overload of createActionIntent never sets a mission id.
   */
  fun getMissionId(parameters: Bundle): Long =
    parameters.getLong(MISSION_ID_EXTRA, -1)

  /** Whether the parameters ask for the mission to be launched */
  fun shouldLaunchMission(parameters: Bundle): Boolean =
    parameters.getBoolean(SHOULD_LAUNCH_MISSION_EXTRA)

  fun getBundle(parameters: Bundle): Bundle? =
    parameters.getBundle("FragmentParamsExtra")

  /** Whether the action came from a notification; true if not stated */
  fun isFromNotification(parameters: Bundle): Boolean =
    parameters.getBoolean(FROM_NOTIFICATION_EXTRA, true)

  companion object {
    private const val ACTION_TYPE_EXTRA = "ActionTypeExtra"
    private const val MISSION_ID_EXTRA = "MissionIdExtra"
    private const val MISSION_PN_DATA_EXTRAS = "MissionPnDataExtra"
    private const val SHOULD_LAUNCH_MISSION_EXTRA = "ShouldLaunchMissionExtra"
    private const val FROM_NOTIFICATION_EXTRA = "FromNotificationExtra"

    // Stored as a nested bundle under its own key; getPnData reads it back.
    fun attachIncidentData(intent: Intent, message: PNData) {
      intent.putExtra(MISSION_PN_DATA_EXTRAS, message.toBundle())
    }

    /** Incident data contained in [parameters], if any */
    fun getPnData(parameters: Bundle): PNData? =
      parameters.getBundle(MISSION_PN_DATA_EXTRAS)?.let { PNData().fromBundle(it) }

    fun shouldLaunchIncident(intent: Intent, should: Boolean) {
      intent.putExtra(SHOULD_LAUNCH_MISSION_EXTRA, should)
    }

    // CLEAR_TASK only takes effect together with NEW_TASK, so keep the two paired.
    const val COMMON_FLAGS =
      Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
  }
}
