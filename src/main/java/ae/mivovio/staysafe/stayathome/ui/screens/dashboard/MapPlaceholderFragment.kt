/*
 * Loads a web page into the inherited web view, built from an organisation configuration entry
 * plus locale and organisation id query parameters.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.ui.screens.WebViewFragment
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import android.net.Uri
import android.view.View

class MapPlaceholderFragment : WebViewFragment() {
    override fun onCreateWebView(fragmentView: View) {
        super.onCreateWebView(fragmentView)

        val config = ConfigurationStore.getInstance()
        val builder = Uri.Builder()
        // Taken as already encoded, so escapes in the configured value are not encoded again.
        builder.encodedPath(config.orgConfigs[153])
        builder.appendQueryParameter("locale", Localisation.languageCulture)
        builder.appendQueryParameter("orgid", config.orgId.toString())
        startWebView(builder.build().toString())
    }
}
