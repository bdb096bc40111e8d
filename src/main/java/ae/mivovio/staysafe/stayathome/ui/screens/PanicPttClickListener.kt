/*
 * A click on the push-to-talk view calls setupPtt, through launchUI, for the incident held by the
 * owning recording.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

internal class PanicPttClickListener(
    private val outer: PanicPttRecording,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        launchUI {
            outer.outer.outer.setupPtt(outer.incidentId)
        }
    }
}
