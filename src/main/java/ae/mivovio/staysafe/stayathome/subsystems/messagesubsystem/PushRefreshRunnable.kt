/*
 * Runnable that refreshes messages for one list mode through the model. For the inbox, it loads
 * the result into the fragment's list adapter along with that mode's message-kind filter.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import android.content.Context

internal class PushRefreshRunnable(
    private val push: MessageFrameFragment.OnMessagePush,
    private val model: MessagesModel,
    private val context: Context,
    private val mode: MessagesListMode) : Runnable {

    /**
     * Always forces a download. Falls back to the given context when the fragment has no
     * activity.
     */
    override fun run() {
        val messages =
            model.refreshAndGetCachedMessages(
                push.fragment.activity ?: context,
                mode,
                cacheOnly = false)

        // For any other mode the refresh still runs, but its result is dropped and the adapter is
        // left unchanged.
        if (mode == MessagesListMode.INBOX)
            push.fragment.listAdapter.setup(
                messages, mode, model.messageKindFilter(mode))
    }
}
