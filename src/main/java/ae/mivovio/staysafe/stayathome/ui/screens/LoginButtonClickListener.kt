package ae.mivovio.staysafe.stayathome.ui.screens

import android.view.View

/**
 * @param activity the activity whose login is attempted on click
 */
internal class LoginButtonClickListener(private val activity:LoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // The clicked view is ignored, and the activity decides how login proceeds.
        activity.attemptLogin()
    }
}
