/*
 * Click listener that starts BrowserActivity from the login activity, passing BrowserParams built
 * from the sign-up link and false.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.ui.screens.browser.BrowserActivity
import ae.mivovio.staysafe.stayathome.ui.screens.browser.BrowserParams

import android.view.View

internal class SignUpLinkClickListener(private val signUpLink: String,
                              private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        BrowserActivity.start(
                activity,
                BrowserParams(signUpLink, false)
        )
    }
}
