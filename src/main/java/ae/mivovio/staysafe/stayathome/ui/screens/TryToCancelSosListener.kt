/*
 * Reacts on the SOS screen to the outcome of an SOS abort attempt. Success closes the SOS
 * activity, a final failure shows an alert and refreshes the status bar, and a non-fatal single
 * failure marks the screen as retrying the cancellation.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.SimpleAlert
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

class TryToCancelSosListener(private val fragment: PanicStateFragment) : PanicModel.AbortSosListener {
    override fun onSuccess() {
        fragment.closeSosActivity()
    }

    override fun onFailure(message: String) {
        val context = fragment.activity ?: return
        launchUI {
            SimpleAlert (
                context,
                when {
                    // A server message matching this text, ignoring case, is replaced by the
                    // localized wrong-password text; an empty message falls back to the
                    // connection-error text.
                    message.equals("Invalid UserName Or Password", true) ->
                        fragment.str(R.string.error_incorrect_password)
                    message.isNotEmpty() -> message
                    else -> fragment.str(R.string.connectionError)
                }
            ).show()
            fragment.refreshStatusBar()
        }
    }

    override fun onSingleFailure(isFatal: Boolean) {
        launchUI {
            // Fatal single failures leave the display state as it is.
            if (!isFatal) {
                fragment.displayState = PanicStateFragment.LifeCycleState.CANCELLING_RETRIED
                fragment.refreshStatusBar()
            }
        }
    }
}
