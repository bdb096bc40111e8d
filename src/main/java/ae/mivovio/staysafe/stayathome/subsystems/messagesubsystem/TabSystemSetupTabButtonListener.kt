/*
 * Handles a tab click: it stores this button's position as the selected index, then calls
 * setupTabSystem(false, tabContainer), so the call runs with the new index already set.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.view.View

internal class TabSystemSetupTabButtonListener(
    private val system: MessageReaderFragment.TabSystem,
    private val position: Int,
    private val tabContainer: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        system.selectedIndex = position
        system.setupTabSystem(false, tabContainer)
    }

}
