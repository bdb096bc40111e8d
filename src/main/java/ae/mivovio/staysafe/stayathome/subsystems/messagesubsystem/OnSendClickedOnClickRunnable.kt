/*
 * Sends the user's response to a message, then either closes the screen or reports failure. It can
 * fetch the current location first. It then chooses the model call by message kind: a status
 * report for checks and plain messages, or a reply carrying the radio choice or the open-ended
 * text for questions. On failure it shows the fail-to-send notice and throws CaughtException with
 * the result's exception.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.content.Context

internal class OnSendClickedOnClickRunnable(
    private val clicked: MessageReaderFragment.OnSendClicked,
    private val message: MessageDesc,
    private val addLocation: Boolean,
    private val context: Context,
    private val radioChoice: MessageDesc.MultipleChoices?,
    private val openEndedAnswer: String?
) : Runnable {
    override fun run() {
        // A null kind becomes NONE, which falls to the else branch and sends nothing.
        val messageKind = message.messageKind ?: MessageKind.NONE
        val locality = if (addLocation)
            // The location request happens before the model check, so it runs even when the model
            // is null.
            LocationFacade.get(context).setForceCurrentLocation(true).blockingRequestLocation(5000L)
        else null

        // Without a model the run ends silently: nothing is sent and the screen stays open.
        val model = clicked.fragment.model ?: return
        val result = when (messageKind) {
            MessageKind.COMM_CHECK,
            MessageKind.LOCATION_CHECK,
            MessageKind.MESSAGE -> {
                model.sendMessageStatusReport(
                    context,
                    message,
                    MessageState.USER_REPLIED,
                    locality
                )
            }

            MessageKind.MULTIPLE_CHOICE_QUESTION -> {
                model.sendMessageReplyToTheServer(
                    context,
                    message,
                    MessageState.USER_REPLIED,
                    radioChoice,
                    locality
                )
            }

            MessageKind.OPEN_ENDED_QUESTION -> {
                model.sendMessageReplyToTheServer(
                    context,
                    message,
                    MessageState.USER_REPLIED,
                    openEndedAnswer,
                    locality
                )
            }

            else -> {
                // Any kind other than the five listed ends here without sending, closing or
                // reporting.
                return
            }
        }

        if (result.isSuccess) {
            // Success closes the screen and passes the sent_successfully text.
            clicked.fragment.closeThisScreen(clicked.fragment.getStr(R.string.sent_successfully))
        } else {
            // The notice must come before the throw, because the throw ends run.
            clicked.onFailToSend(context)
            throw CaughtException(result.exception)
        }
    }

}
