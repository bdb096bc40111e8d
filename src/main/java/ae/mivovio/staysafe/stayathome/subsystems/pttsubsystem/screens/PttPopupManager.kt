/*
 * Listens to PttModel's message registrar for as long as the instance lives. Registration happens
 * during construction and lasts until shutdown() removes it. Of all the callbacks, only
 * onMessagePosted acts: when activated is true and the message type is "text", it passes the
 * extracted group name and the text to onTextMessage. A missing channel name or text is passed as
 * "".
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel

import android.app.Activity

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

class PttPopupManager(private val activity: Activity) {

    /**
     * Starts false, so posted messages are ignored until a caller sets it.
     */
    var activated = false

    /**
     * The handle returned by register is kept so that shutdown can unregister this same listener.
     */
    val handle = PttModel.getInstance().messagesRegistrar().register(object : WellaNorMessageEventListener{

        override fun onMessageReuploaded(message: WellaNorMessage?) {}

        override fun onMessageRemoved(messageId: String?, channel: WellaNorChannel?) {}

        override fun onMessageUpdated(message: WellaNorMessage?) {}

        override fun onMissedMessagesRetrieved(messages: MutableMap<WellaNorChannel, MutableList<WellaNorMessage>>?) {}

        override fun onMessagePosted(message: WellaNorMessage?) {
            // A null message fails the type check, so the call is skipped.
            if(activated && message?.type == "text") {
                onTextMessage(
                    PttModel.extractGroupName(message?.channel?.name ?: ""),
                    message?.data?.text ?: ""
                )
            }
        }
    })

    fun onTextMessage(group: String, displayText: String) {

    }

    /**
     * Call this when the manager is no longer needed, because registration alone keeps the
     * listener receiving messages.
     */
    fun shutdown() {
        PttModel.getInstance().messagesRegistrar().unregister(handle)
    }

}
