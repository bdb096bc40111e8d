package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc

/**
 * Returns the first response by userId, or null if there is none.
 */
fun MessageDesc.userResponse(userId: Long = ConfigurationStore.getInstance().getUserId()): MessageDesc.Response? {
    return this.responses.find { it.mobileUserId == userId }
}
