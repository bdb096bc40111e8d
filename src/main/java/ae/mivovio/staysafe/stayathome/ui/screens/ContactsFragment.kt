/*
 * Builds an https address for the SOS contacts page on the configured server and opens it in the
 * inherited web view when that view is created. The access token, current locale, the user's full
 * name, the organisation id and a mobile flag go as query parameters.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import android.net.Uri
import android.view.View

class ContactsFragment : WebViewFragment() {
    override fun onCreateWebView(fragmentView: View) {
        val instance = ConfigurationStore.instance
        val userDetails = ConfigurationStore.instance.userDetails
        val locale = Localisation.languageCulture
        val auth = instance.serverDetails.accessToken
        // appendQueryParameter encodes each value, so the space between the first and last name is
        // escaped.
        val url = Uri.Builder()
            .scheme("https")
            .authority(instance.getServerAuthority())
            .appendPath("sos")
            .appendPath("SOSContacts.aspx")
            .appendQueryParameter("at", auth)
            .appendQueryParameter("locale", locale)
            .appendQueryParameter("firstname", "${userDetails.firstName} ${userDetails.lastName}")
            .appendQueryParameter("orgid", "${instance.orgId}")
            .appendQueryParameter("cameFromMobile", "1")
            .build().toString()

        startWebView(url)
    }
}
