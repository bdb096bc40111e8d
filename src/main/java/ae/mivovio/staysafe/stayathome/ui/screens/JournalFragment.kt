/*
 * Hosts the journal web page in a WebView and keeps it in step with native state. onCreateWebView
 * builds the page URL from user, org, locale and server query parameters plus a JSON string of
 * permission flags and org settings, then starts the WebView and registers a popup predicate.
 * While the fragment is resumed, incident changes, video state changes and SOS countdown ticks are
 * forwarded to the page as JavaScript calls. onPause removes those listeners and onResume adds
 * them back, while onDestroyView releases the popup registration and the tick registration.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.ui.notifications.PopupConsentRegistrar
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.legacy.VideoJsState
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation

import android.net.Uri
import android.view.View

class JournalFragment : WebViewFragment()
{
    // region Og Members
    private val pageUrl: String by lazy { pathFromRoot("Journal/index.html") }

    /**
     * Listeners are kept as fields so that onPause removes the very instance onResume registered.
     */
    private val onIncidentChangedListener = OnIncidentChange()
    private val onVideoStateChange = OnVideoStateChange()
    /**
     * Handle of the current countdown tick registration; it stays empty until
     * registerForCountdownSosTicks succeeds and is passed back in on each re-registration.
     */
    private var panicHandlerHandle = ""

    private val countDownPanicHandler by lazy { CountDownPanicHandler.instance }
    private var popupHandle = ""
    // endregion

    private inner class OnIncidentChange : IncidentChangeRegistrar.OnIncidentChangeListener
    {
        // The event type and ids are ignored; any change reloads both the journal and the incident
        // view through onRefresh.
        override fun onIncidentChange(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int
        )
        {
            onRefresh(null);
        }
    }

    private inner class OnVideoStateChange : VideoStateMachine.VideoStateListener
    {
        override fun onStateChange(state: VideoState)
        {
            // Sends {"videoStreamingState": n}, where n is the page's number for the state as
            // given by VideoJsState, so the page can update its video button.
            val msgPayload = JsonBuilder()
                .add("videoStreamingState", VideoJsState.jsOrdinalState(state))
            invokeJSMethod("adjustVideoButtonStatus", msgPayload.get())
        }
    }

    override fun onCreateWebView(fragmentView: View)
    {
        // Ticks are registered before the page loads; onResume registers again, passing the stored
        // handle.
        registerForCountdownSosTicks()

        val config = ConfigurationStore.getInstance()

        // encodedPath takes pageUrl as already encoded, while the query values below are encoded
        // by appendQueryParameter.
        var builder = Uri.Builder()
        builder.encodedPath(pageUrl)

        val resolver = PermissionProfileResolver()
        val orgConfig = config.orgConfigs

        // Permission flags come from the resolver, and video and form settings come from org
        // config entries 78, 95 and 98; the whole object travels as the configs query parameter.
        val jsonBuilder = JsonBuilder()
            .add("isReporterPermission", resolver.isRegularReport())
            .add("isSupervisorPermission", resolver.isSupervisor())
            .add("isResponderPermission", resolver.isResponder())
            .add("isDisplayVideoButton", orgConfig.flagCheck(78))
            .add("enableVideoStreaming", config.orgConfigs[98])
            .add("videoStreamingState", VideoJsState.jsOrdinalState(VideoStateMachine.instance.currentState))
            .add("allowToEditForms", orgConfig[95])
            .add("isAccessToClosedIncidentsPermission", resolver.canViewTabsForClosedIncidents())
            .add("isAllowCancelIncidentFromMobilePermission", resolver.isAllowCancelIncidentFromMobilePermission())
            .add("canViewClosedIncidentsPermission", resolver.isAllowedToViewClosedIncidents())
            .add("isAllowResponderEditFormIncidentsInAllDoneStatePermission", resolver.isAllowResponderEditFormIncidentsInAllDoneStatePermission())
            .add("isAllowAccessToIncidentLogPermission", resolver.isAllowAccessToIncidentLog())

        builder.appendQueryParameter("userId", config.userId.toString())
        builder.appendQueryParameter("orgId", config.orgId.toString())
        builder.appendQueryParameter("app_locale", Localisation.languageCulture)
        builder.appendQueryParameter("unitSystem", Localisation.getUnitSystemVerb())
        builder.appendQueryParameter("server", config.getServerAuthority())
        builder.appendQueryParameter("region", config.getServerDetails().serverName)
        // The JSON text is percent-encoded by the builder, so its braces and quotes survive inside
        // the URL.
        builder.appendQueryParameter("configs", jsonBuilder.toString())

        var url = builder.build().toString()

        // Start WebView
        startWebView(url)

        // The registered lambda returns true when the fragment is not on top, not in the view
        // hierarchy or not active; the returned handle is released in onDestroyView.
        popupHandle = PopupConsentRegistrar.instance
            .register { !isOnTop() || !isInHierarchy() || !isActive }
    }

    override fun onPause()
    {
        super.onPause()

        // Stops pushing JavaScript updates while paused; each listener is added back in onResume.
        IncidentChangeRegistrar.remove(onIncidentChangedListener)
        VideoStateMachine.unregister(onVideoStateChange)
        countDownPanicHandler.unregisterForTicks(panicHandlerHandle)
    }

    override fun onResume()
    {
        super.onResume()

        IncidentChangeRegistrar.register(onIncidentChangedListener)
        VideoStateMachine.register(onVideoStateChange)
        registerForCountdownSosTicks()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        PopupConsentRegistrar.instance.unregister(popupHandle)
        CountDownPanicHandler.instance.unregisterForTicks(panicHandlerHandle)
    }

    override fun onRefresh(reason: RefreshReason?, updateHint: RefreshHints?)
    {
        // Both arguments are ignored, so every refresh reloads the journal list and the incident
        // view on the page.
        invokeJSMethod("RefreshJournal", null)
        invokeJSMethod("RefreshIncident", null)
    }

    private fun registerForCountdownSosTicks()
    {
        // activity is read once, so the null check and the registration see the same value; when
        // the fragment is detached nothing is registered and the old handle stays.
        val activitySafeRef = activity
        activitySafeRef?.let {
            // The previous handle goes in as the last argument and the returned handle replaces
            // it. Each tick sends {"Countdown": c, "IsActive": b} to the page, and the first
            // callback argument is unused.
            panicHandlerHandle = countDownPanicHandler.registerForTicks(it, { _, countdown, isActive ->
                val jsArgs = JsonBuilder()
                    .add("Countdown", countdown)
                    .add("IsActive", isActive)
                    .get()

                invokeJSMethod("CountdownSosTick", jsArgs)
            }, panicHandlerHandle)
        }
    }
}
