/*
 * Handles clicks on the stop-video button by forwarding StopVideo to the fragment, throttled
 * through lastOperatedVideoTs.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.view.View

internal class StopVideoClickListener(
    private val restore: RestoreViewFinder
) : View.OnClickListener {
    override fun onClick(v: View) {
        // A click three seconds after the last sent one only hides the button and leaves the
        // timestamp unchanged.
        if (TimeCalc.secSince(restore.fragment.lastOperatedVideoTs) > 5) {
            restore.fragment.lastOperatedVideoTs = TimeCalc.currMs()
            restore.fragment.callInteractionListener("StopVideo", null)
        }
        v.alpha = 0f
    }
}
