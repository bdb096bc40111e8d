/*
 * Click handler that runs on the UI coroutine and asks the fragment's model to abort escort mode.
 * It redraws the fragment only when the abort returns true.
 */
package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.view.View

internal class CountdownAbortListener(private val fragment: EscortActionFragment)
    : View.OnClickListener
{
    override fun onClick(view: View) {
        launchUI {
            if (fragment.model.abortEscortMode()) {
                fragment.setupViewForState()
            }
        }
    }
}
