/*
 * Hosts the supervisor map page in a WebView, passing user, org, locale, server details and a JSON
 * string of permission and org settings as URL query parameters. No native listeners are
 * registered, and a refresh reloads only the journal on the page.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation

import android.net.Uri
import android.view.View

class JournalMapFragment : WebViewFragment()
{
    /**
     * Computed when the fragment object is constructed, not lazily.
     */
    private val pageUrl: String = pathFromRoot("supervisor/supervisor.html")

    override fun onCreateWebView(fragmentView: View)
    {
        val config = ConfigurationStore.getInstance()

        // True only when org config entry 78 is exactly the string "1".
        val videoButtonVisible = config.orgConfigs[78] == "1"

        val resolver = PermissionProfileResolver()

        // The video state is fixed at STREAMING_INACTIVE and sent as its ordinal 4, so this page
        // never receives live video state.
        val jsonBuilder = JsonBuilder()
           .add("isReporterPermission", resolver.isRegularReport())
            .add("isViewMessagesPermission", resolver.isViewMessagesPermission())
            .add("isSupervisorPermission", resolver.isSupervisor())
            .add("isResponderPermission", resolver.isResponder())
            .add("isDisplayVideoButton", videoButtonVisible)
            .add("videoStreamingState", VideoStreamingState.STREAMING_INACTIVE.ordinal)
            .add("allowToEditForms", config.orgConfigs[95])
            .add("enableVideoStreaming", config.orgConfigs[98])
            .get()

        val builder = Uri.Builder()
            .encodedPath(pageUrl)
            .appendQueryParameter("userId", config.userId.toString())
            .appendQueryParameter("orgId", config.orgId.toString())
            .appendQueryParameter("app_locale", Localisation.languageCulture)
            .appendQueryParameter("unitSystem", Localisation.getUnitSystemVerb())
            .appendQueryParameter("server", config.getServerAuthority())
            .appendQueryParameter("region", config.serverDetails.serverName)
            .appendQueryParameter("configs", jsonBuilder.toString())

        // Start WebView
        startWebView(builder.build().toString())
    }

    /**
     * Both arguments are ignored.
     */
    override fun onRefresh(reason: RefreshReason?, updateHint: RefreshHints?)
    {
        invokeJSMethod("RefreshJournal", null)
    }

    /**
     * The page receives these ordinals, so reordering the constants changes the numbers it sees.
     */
    enum class VideoStreamingState
    {
        REQUESTING_SESSION_AND_TOKEN,
        INITIALIZING_STREAMING,
        STREAMING_ACTIVE,
        STREAMING_FAILED,
        STREAMING_INACTIVE;
    }
}
