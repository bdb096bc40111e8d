package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.applanga.android.Applanga

/**
 * Body of the completion callback used by [PttChannelMessagesFragment.sendText].
 * Runs once the send finishes:
 * - On success: clear the composer, touch the associated chat and notify
 *   the stream listeners, refresh the latest messages, and dismiss the soft keyboard.
 * - On failure: show a "Failed to send" Toast.
 *
 * The composer and chat updates of the success branch run in launchUI.
 */

internal fun PttChannelMessagesFragment.sendTextDone(): (Boolean) -> Unit =
    { success ->
        var isSuccessful = success
        var editTxt = ""

        busy(false)

        if (isSuccessful) {
            launchUI {
                // editTxt is always empty here, so this clears the composer.
                holder?.newMessageBox?.let { Applanga.setText(it, editTxt) }

                // The message is sent, touch the chat and notify the listeners
                var associatedChat = model?.currentChannel?.associatedChat
                associatedChat?.touch()
                // With no associated chat, listeners receive null rather than an empty list.
                model?.streamChangeRegistrar()?.call(associatedChat?.let { listOf(it) })
            }
            refreshLatestMessages()
            // Without an attached activity there is no InputMethodManager, so imm is null.
            var imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The keyboard is hidden only while the message box is attached to a window.
            holder?.newMessageBox?.windowToken?.let { imm?.hideSoftInputFromWindow(it, 0) }
        } else {
            // Toasts must be created on the main thread, hence runMain. Without an attached
            // activity there is nothing to show it on.
            JobManager.runMain {
                activity?.let { Toast.makeText(it, getStr(R.string.failed_to_send), Toast.LENGTH_LONG).show() }
            }
        }
    }
