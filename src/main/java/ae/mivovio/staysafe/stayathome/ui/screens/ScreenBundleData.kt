package ae.mivovio.staysafe.stayathome.ui.screens

/**
 * Encapsulate strings needed for communication between activities.
 */
object ScreenBundleData {
  /**
   * ID of an organization.
   */
  const val ORG_ID_EXTRA = "OrgIdExtra"
  /**
   * ID of a user.
   */
  const val USER_ID_EXTRA = "UserIdExtra"

  /**
   * ID of a test message.
   */
  const val MESSAGE_ID_EXTRA = "TestMessageIdExtra"

  /**
   * ID of an incident.
   */
  const val INCIDENT_ID_EXTRA = "IncidentIdExtra"

  /**
   * Info associated with PTT invitation.
   */
  const val PTT_INVITATION_BUNDLE_EXTRA = "PttInvitationExtra"

  /**
   * PUSH notification identifier or payload.
   */
  const val PUSH_DATA = "PnData"

  /**
   * Marks that the screen was opened from a notification.
   */
  const val SOURCE_IS_NOTIFICATION = "FromNotification"
}
