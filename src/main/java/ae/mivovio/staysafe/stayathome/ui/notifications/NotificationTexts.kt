/*
 * Builds the localized strings shown in notifications from push-notification data, fetching each
 * text through getStr with the stored context. getStringForUpdateType picks a change description
 * from the update type and, when incident details are passed, adds a short summary of the changed
 * value, joining the two with ": ". incidentAlertTitle chooses a title from the payload's tag
 * number. The unit texts return a title and body pair, left empty when the payload is of another
 * type. The user id is read lazily from the configuration store and used only for status
 * summaries.
 */
package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.mission.Query3ForIncident
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericAssignedToUnit
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenericRemovedFromUnit
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.typeutils.orIfEmpty

import android.content.Context

/**
 * Texts presented to the user in notifications.
 */
class NotificationTexts(
  val context: Context
) {
  data class BodyTitle(val title: String, val body: String)

  /**
   * Resolved once, on the first MANUAL_STATUS summary with incident details, so this instance
   * keeps that id even if the store changes later.
   */
  private val ownUserId by lazy { ConfigurationStore.instance.userId }

  /** Get a human-readable short description of what the passed [pnData] says
   * has happened with the incident using [query3Data], if non-null, to
   * resolve the details, and return it and the short summary of what
   * [query3Data] contains
   */
  fun getStringForUpdateType(pnData: PNData, query3Data: Query3ForIncident? = null): String {
    // Only OTHER, SLA_ARRIVAL_TIME_CHANGED, LOCATION_UPDATE and unlisted types format the incident
    // id into the text; the other branches fetch their string without arguments.
    val changeDescription =
      when (pnData.updateType) {
        PNData.UpdateType.MISSION_KIND -> getStr(context, R.string.incidentKindXUpdated)
        PNData.UpdateType.PRIORITY -> getStr(context, R.string.incidentPriorityXUpdated)
        PNData.UpdateType.MANUAL_STATUS -> getStr(context, R.string.incidentStatusXUpdated)
        PNData.UpdateType.FIRST_RESPONDER_ARRIVED -> getStr(context, R.string.incidentXFirstResponderArrived)
        PNData.UpdateType.FLASH_UPDATE -> getStr(context, R.string.incidentLogXUpdated)
        PNData.UpdateType.DYNAMIC_REPORT -> getStr(context, R.string.incidentDynamicStatusXUpdated)
        PNData.UpdateType.FORM_VALUES -> getStr(context, R.string.incidentFormXUpdated)
        PNData.UpdateType.CALLER_DETAILS_CHANGED -> getStr(context, R.string.incidentCallerXUpdated)
        PNData.UpdateType.OTHER -> getStr(context, R.string.incidentXUpdated, pnData.incidentId)
        PNData.UpdateType.SLA_ARRIVAL_TIME_CHANGED -> getStr(context, R.string.incidentSLAXUpdated, pnData.incidentId)
        PNData.UpdateType.LOCATION_UPDATE -> getStr(context, R.string.incidentXLocationUpdated, pnData.incidentId)
        PNData.UpdateType.NEW_MESSAGE -> getStr(context, R.string.newIncidentPopupTitle)
        PNData.UpdateType.DESTINATION_CHANGED -> getStr(context, R.string.destinationChanged)
        else -> getStr(context, R.string.incidentXUpdated, pnData.incidentId)
      }

    // Stays null when no incident details are passed or the update type has no summary branch, so
    // the result is then the description alone.
    val summary =
      query3Data?.let { query3 -> when (pnData.updateType) {
        PNData.UpdateType.MISSION_KIND -> query3.incidentKindName
        // Levels 1 to 10 are shown as their number, and 99 or any other value as the None string;
        // for example 5 gives "5" and 0 gives None.
        PNData.UpdateType.PRIORITY -> query3.priorityLevel.let {
          when (it) {
            in 1 .. 10 -> it.toString()
            99 -> getStr(context, R.string.None)
            else -> null
          } ?: getStr(context, R.string.None)
        }

        // Null when this user is not found in the incident, which drops the summary.
        PNData.UpdateType.MANUAL_STATUS -> query3.userInIncidentFor(ownUserId)?.userStatusShortDesc
        PNData.UpdateType.FLASH_UPDATE,
        PNData.UpdateType.DYNAMIC_REPORT -> query3.lastComment
        // For example, name "A" with phone "123" gives "A (123)", and an empty phone gives just
        // "A".
        PNData.UpdateType.CALLER_DETAILS_CHANGED -> query3.callerDetails?.let {
          if (it.callingPersonPhone.isNotEmpty())
            it.callingPersonName + " (" + it.callingPersonPhone + ")"
          else it.callingPersonName
        }
        // The destination attribute from the push data is preferred; when it is empty, the
        // incident's last comment is used, or an empty string if there is none.
        PNData.UpdateType.DESTINATION_CHANGED -> pnData.getAttribute("incident_destination", "").orIfEmpty {
          query3.lastComment ?: ""
        }
        else -> null
      } }

    // filterNotNull drops a missing summary, so description "X" with summary "5" gives "X: 5", and
    // a null summary gives "X".
    return arrayOf(changeDescription, summary).filterNotNull().joinToString(": ")
  }

  /**
   * Tag 102 uses the incident kind name, or the new-incident string when the name is null,
   * followed by the id; 103 and 104 describe updates, and any other tag gives "?".
   */
  fun incidentAlertTitle(pnData: VerbosePNData): String =
    when (pnData.tagNumber) {
      // New incident
      102 -> "${pnData.incidentKindName ?: getStr(
        context,
        R.string.ringtoneNewIncident
      )} ${pnData.incidentId}"
      // Incident updated
      103 ->
        "${getStr(context, R.string.incidentXUpdated, pnData.incidentId)}: ${pnData.incidentKindName}"

      // Location or destination changed
      104 ->
        pnData.updateType.let { updateType ->
          when (updateType) {
            PNData.UpdateType.DESTINATION_CHANGED ->
              getStr(context, R.string.incidentXDestinationUpdated, pnData.incidentId)

            else -> getStr(context, R.string.incidentXLocationUpdated, pnData.incidentId)
          }
        }

      else -> "?"
    }

  /** Texts to display in a notification to inform a member of a unit that they
   * were removed from it */
  fun removedFromUnitTexts(data: PNGenPayload): BodyTitle =
    if (data is PNGenericRemovedFromUnit)
      /**
       * Title comes first and body second; callers passing any other payload type get two empty
       * strings.
       */
      BodyTitle(getStr(context, R.string.removedFromUnit),
        getStr(context, R.string.youWereRemovedFromUnitX, data.unitName))
    else BodyTitle("", "")

  fun assignedToUnitTexts(data: PNGenPayload): BodyTitle =
    if (data is PNGenericAssignedToUnit)
      BodyTitle(getStr(context, R.string.assignedToUnit),
        getStr(context, R.string.youWereAssignedToUnitX, data.unitName))
    else BodyTitle("", "")
}
