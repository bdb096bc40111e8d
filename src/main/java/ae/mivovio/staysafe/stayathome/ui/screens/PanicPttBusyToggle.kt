/*
 * Switches the push-to-talk views between busy and idle: while busy the spinner shows and the
 * button is dimmed and disabled.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import android.view.View

internal class PanicPttBusyToggle(
    private val outer: SetupPttAction,
) : kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
    override fun invoke(busy: kotlin.Boolean) {
        // Safe calls skip each update whenever the holder or a view is null.
        this.outer.outer.holder
            ?.pttSpinner
            ?.visibility = if (busy) View.VISIBLE else View.GONE
        this.outer.outer.holder
            ?.pttButton
            ?.alpha = if (busy) 0.1f else 1f
        this.outer.outer.holder
            ?.pttButton
            ?.isEnabled = !busy
    }
}
