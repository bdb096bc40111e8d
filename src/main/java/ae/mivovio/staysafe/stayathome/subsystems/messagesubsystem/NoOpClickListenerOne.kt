/*
 * Click listener object whose onClick does nothing with the clicked view.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.view.View

internal object NoOpClickListenerOne: View.OnClickListener {

    override fun onClick(view: View) {
        //noop
    }
}
