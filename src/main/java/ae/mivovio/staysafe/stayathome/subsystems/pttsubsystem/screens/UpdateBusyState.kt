package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.views.dfs
import android.view.View

/**
 * Internal helper for [PttChannelMessagesFragment.busy]. Updates the busy
 * spinner, the new-message button and the enabled state of the composer's views.
 */

internal fun PttChannelMessagesFragment.updateBusyState(busy: Boolean) {
    // Flip the spinner visibility.
    holder?.busySpinner?.visibility = if (busy) View.VISIBLE else View.INVISIBLE

    // Read-only sessions keep the entire composer disabled.
    val isReadOnly = model?.isReadOnlySession == true

    // Gray-out the new-message button while busy
    holder?.newMessageButton?.alpha = if (busy) 0.3f else 1.0f

    // Disable every view of the composer while busy or read-only
    holder?.composerBox?.dfs { it.isEnabled = !busy && !isReadOnly }
}
