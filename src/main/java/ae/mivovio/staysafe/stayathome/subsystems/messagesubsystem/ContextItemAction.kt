/*
 * Runs the message action selected by a caption string resource. It marks the fragment busy, asks
 * the model to delete, pin or unpin the message, then clears the busy state and shows a success or
 * failure toast. On success it also refetches the message list.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.app.Activity
import android.widget.Toast

internal class ContextItemAction(
    private val fragment: MessageFrameFragment,
    private val caption: Int,
    private val activity: Activity,
    private val messageData: MessageDesc) {

    suspend fun perform() {
        fragment.setBusy(true)

        // Any caption other than the three handled ones yields false. A null model makes the
        // branch yield null, which the trailing elvis turns into false, so both cases end in the
        // failure toast.
        val result = fragment.coroutine.withContext {
            when (caption) {
                R.string.deleteMessage -> fragment.model?.deleteMessage(
                    activity,
                    messageData)

                R.string.pinMessage -> fragment.model?.pinMessage(
                    activity,
                    messageData,
                    isPinned = true)

                R.string.unPinMessage -> fragment.model?.pinMessage(
                    activity,
                    messageData,
                    isPinned = false)

                else -> false
            }
        } ?: false

        fragment.setBusy(false)

        if (result) {
            Toast.makeText(
                activity,
                R.string.sent_successfully,
                Toast.LENGTH_LONG).show()

            // A download is forced only outside search mode for a message whose validity is not
            // yet past. Inside search mode, or for an expired message, the fetch is not forced.
            val forceDownload = !fragment.searchMode && !TimeCalc.isPast(messageData.validity)
            fragment.fetchMessages(forceDownload = forceDownload)
        }
        else
            Toast.makeText(
                activity,
                R.string.failed_to_send,
                Toast.LENGTH_LONG).show()
    }

}
