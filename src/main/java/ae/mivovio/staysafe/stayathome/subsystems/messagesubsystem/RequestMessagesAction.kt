package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import android.content.Context

/**
 * Holds a request for the given mode so it can be run later. A null filterByTerm requests the
 * unfiltered list.
 */
internal class RequestMessagesAction(
    private val model: MessagesModel,
    private val context: Context,
    private val mode: MessagesListMode,
    private val filterByTerm: String?)
{
    suspend fun perform() =
        model.requestMessages(context, mode, filterByTerm ?: "")
}
