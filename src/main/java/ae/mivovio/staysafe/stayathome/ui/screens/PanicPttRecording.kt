package ae.mivovio.staysafe.stayathome.ui.screens

/**
 * The PTT session that [SetupPttAction] starts on the SOS screen for one incident: the retry click,
 * recorder, channel-user and player callbacks (PanicPtt*) reach the screen through [outer] and act
 * on [incidentId].
 */
class PanicPttRecording(
    val outer: SetupPttAction,
    val incidentId: Long,
)
