/*
 * Callback for the end of message composing. On the UI coroutine it switches the list to outbox
 * mode if a message was sent, then refetches messages.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

internal class MessageComposerCallback(
    private val compose: MessageFrameFragment.OnMessageCompose) : (Boolean) -> Unit {

    override operator fun invoke(messageSent: Boolean) {
        val fragment = compose.fragment

        launchUI {
            if (messageSent)
            //after sending a message switch to outbox mode
                fragment.setState(MessagesListMode.OUTBOX)

            // The fetch runs whether or not a message was sent, so the current list is reloaded
            // either way.
            fragment.fetchMessages()
        }
    }
}
