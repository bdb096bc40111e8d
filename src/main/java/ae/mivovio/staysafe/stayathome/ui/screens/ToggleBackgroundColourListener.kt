/*
 * View callback that makes the log chat fragment toggle its background, using the stored shadowed
 * colour and zero.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import android.view.View

internal class ToggleBackgroundColourListener(
    private val fragment: LogChatFragment,
    private val shadowedColour: Int
) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.toggleBackgroundColour(shadowedColour, 0)
    }
}
