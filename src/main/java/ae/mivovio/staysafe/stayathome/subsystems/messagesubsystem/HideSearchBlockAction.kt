/*
 * Function object that hides the search block for the given view by calling the fragment's
 * setupSearchBlock with show false and isFirstInit false.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.view.View

internal class HideSearchBlockAction(
    private val compose: MessageFrameFragment.OnMessageCompose,
    private val view: View) : () -> Unit {

    override operator fun invoke() =
        compose.fragment.setupSearchBlock(view, false, isFirstInit = false)
}
