/*
 * Hosts the responder web page in a WebView fragment and acts as the native side of that page. On
 * view creation it reads the incident, org, user and push data arguments, starts a background
 * incident query, and loads the page with a URL whose query string carries ids, locale, server and
 * a JSON block of permission and config flags. While the fragment is resumed, incident-change,
 * video-state and panic-countdown listeners feed events into page JS methods; pause and view
 * destruction remove them. A draggable floating PTT button is added to the overlay when allowed,
 * and its visibility is recomputed off the main thread on page load and on each refresh. Barcode
 * scans requested by the page set a flag so the resume that follows the scanner does not trigger a
 * refresh.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses.NFPluginParser
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.barcode.BarcodeScanner
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.animation.animateViewWith
import ae.mivovio.staysafe.stayathome.utils.arithmetics.distanceTo
import ae.mivovio.staysafe.stayathome.utils.build_properties.Meta
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.legacy.VideoJsState
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.neitherNullNorEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.core.os.bundleOf

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ResponderFragment : WebViewFragment() {

    companion object {
        private const val LOG_TAG = "ResponderFragment"
    }

    private var pnData: PNData? = null
    internal var pttButton: ImageButton? = null
    private val pageUrl: String by lazy { pathFromRoot("responder/main/html/index.html") }
    private val onIncidentChangedListener = OnIncidentChange()
    private val onVideoStateChange = OnVideoStateChange()
    private val panicCountdownHandler: CountDownPanicHandler by lazy { CountDownPanicHandler.instance }
    /**
     * Handle from the countdown handler; it is passed back on each new registration and used to
     * unregister. It stays empty until the first registration.
     */
    private var panicHandlerHandle: String = ""
    /**
     * Stays -1 when the arguments carry no incident id, because -1 is the default given to
     * getLong.
     */
    internal var incidentId: Long = -1
    private val barcodeScanner: BarcodeScanner by lazy { BarcodeScanner() }
    /**
     * Values of 0 or below mean "not given", and the stored configuration's user id is used
     * instead.
     */
    internal var userId : Long = -1
    /**
     * Read without a default, so a missing argument gives 0, which the "> 0" check in the URL
     * builder treats as absent.
     */
    private var orgId : Long = -1
    internal val resolver: PermissionProfileResolver by lazy { PermissionProfileResolver() }

    @Suppress("PrivatePropertyName")
    private val dragMileageThreshold by lazy {
        activity?.let { PixCalc.dpToPixels(it, 50) } ?: 20
    }

    /**
     * Held weakly, so cancelFetchJob may find nothing to cancel once the job has been collected.
     */
    private var fetchJob: WeakReference<Job?> = WeakReference(null)
    /**
     * Set just before a barcode scan and cleared by the first ON_RESUME refresh, so exactly one
     * resume refresh is skipped.
     */
    private val dontRefreshOnNextResume = AtomicBoolean(false)
    private val pttButtonShowLogic = PttButtonShowLogic()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        IncidentChangeRegistrar.register(onIncidentChangedListener)
        (jsBridge?.pluginNamed("NF") as? NFPlugin)?.directListener = this::nfPluginHandler
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the incident query and removes the listeners, because the view they serve is
        // gone.
        cancelFetchJob()
        IncidentChangeRegistrar.remove(onIncidentChangedListener)
        CountDownPanicHandler.instance.unregisterForTicks(panicHandlerHandle)
    }

    /**
     * Handles two page requests: a "HideOverlaysFor" event that re-fades the overlay, and a
     * barcode scan whose result goes back through ctx. Any other action or event name is ignored.
     */
    private fun nfPluginHandler(action: NFPlugin.NfActions, params: NFPluginParser.Data?, ctx: CallbackContext) {
        when {
            action == NFPlugin.NfActions.reportEvent && params is NFPluginParser.ReportEventData -> {
                when {
                    params.name.equals("HideOverlaysFor", true) -> {
                        @Suppress("SpellCheckingInspection")
                        val delay = params.params.asJsonObject?.get("delayMs")?.asLong ?: return
                        view?.findViewById<FrameLayout>(R.id.webViewFragmentOverlay)?.apply {
                            if (this.visibility == View.VISIBLE)
                                startAnimation(AlphaAnimation(0f, 1f).apply {
                                    // Maps progress v to 0 until 80%, then rises linearly to 1.
                                    // For v=0.9 the value is (0.1*5)=0.5. So with delayMs 1000 the
                                    // overlay is transparent for 800 ms and fades in over the last
                                    // 200 ms.
                                    interpolator = Interpolator { v ->
                                        ((v - 0.8f) * 5f).coerceIn(0f, 1f)
                                    }
                                    duration = delay
                                })
                        }
                    }
                }
            }

            action == NFPlugin.NfActions.scanBarcode -> launchUI {
                dontRefreshOnNextResume.set(true)
                // Suspends until a result arrives; activity results reach barcodeScanner.parse
                // through onActivityResult.
                val code = barcodeScanner.scan(this@ResponderFragment, params as? NFPluginParser.BarcodeFormats)
                ctx.success(JsonBuilder("code" to code).toString())
            }
        }
    }


    override fun onCreateWebView(fragmentView: View) {
        val context  = activity ?: return
        val args = arguments ?: Bundle()
        incidentId = args.getLong("IncidentIdExtra", -1)
        orgId = args.getLong("OrgIdExtra")
        userId = args.getLong("UserIdExtra")
        pnData = args.getBundle("PnData")?.let { PNData().fromBundle(it) }

        // Any query still running for a previous view is cancelled before a new one starts.
        cancelFetchJob()
        // Try the incident query up to three times, stopping after the first valid result
        fetchJob = WeakReference(JMCoroutines.launch {
            (1 .. 3).fold(false) { state, i ->
                if (!state) {
                    val incidentData = Query3CachedFetcher.instance.queryIncidentData(
                        incidentId, Query3CachedFetcher.SettingType.RESPONDER, i == 1
                    )
                    val outcome = incidentData?.isValid() == true
                    Log.v(LOG_TAG, "Query 3 trial #$i, result ${if (outcome) "OK" else "FAILS"}")
                    outcome
                } else true
            }
        })

        panicHandlerHandle = registerForTicks()

        val settings = ConfigurationStore.getInstance()

        val initUrl = Uri.Builder().apply {
            encodedPath(pageUrl)

            // The PTT overlay and its touch handling exist only when the permission resolver
            // allows PTT; otherwise pttButton stays null.
            if (pttButtonShowLogic.isAllowedToUsePtt()) {
                View.inflate(
                    context, R.layout.floating_ptt_mic_layout, null
                ).also {
                    fragmentView.findViewById<FrameLayout>(R.id.webViewFragmentOverlay).addView(it)
                    pttButton = it.findViewById(R.id.responderFloatingPttButton)
                }

                // These values belong to this listener alone and record where and when the current
                // press began.
                var touchDownTime: Long = 0L
                var touchDownPoint = PointF(-1f, -1f)

                pttButton?.setOnTouchListener { v, motionEvent ->
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            touchDownTime = TimeCalc.currMs()
                            touchDownPoint = PointF(v.x, v.y)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // motionEvent.x is relative to the button, so the button is re-centred
                            // under the finger and clamped inside the fragment. Example: a button
                            // 100 wide at x=200, touched at 80, moves to 200+80-50=230.
                            v.x = (v.x + motionEvent.x - v.width / 2f).coerceIn(0f, fragmentView.width - v.width.toFloat())
                            v.y = (v.y + motionEvent.y - v.height / 2f).coerceIn(0f, fragmentView.height - v.height.toFloat())
                        }
                        MotionEvent.ACTION_UP -> {
                            // Measured between the button's positions at press and at release, not
                            // between finger positions.
                            val displacement = distanceTo(PointF(v.x, v.y), touchDownPoint)
                            Log.v(LOG_TAG, "Button displacement: $displacement")

                            // A tap needs a release within 1000 ms and a movement under
                            // dragMileageThreshold; a longer press or a drag does nothing.
                            if (TimeCalc.msSince(touchDownTime) < 1000 && displacement < dragMileageThreshold)
                                onPttButtonCLicked()
                        }
                    }
                    // Returning false leaves the event unconsumed for the view's own handling.
                    false
                }
            }

            val orgConfigs = settings.orgConfigs
            // Boolean permissions and org config values are sent to the page together as one JSON
            // query parameter. startTab is "chat" only when the fragment was opened from a
            // flash-update push.
            val configsJson = JsonBuilder()
                .add("isReporterPermission", resolver.isRegularReport())
                .add("isSupervisorPermission", resolver.isSupervisor())
                .add("isResponderPermission", resolver.isResponder())
                .add("isDisplayVideoButton", orgConfigs.flagCheck(78))
                .add("enableVideoStreaming", settings.orgConfigs.get(98))
                .add("videoStreamingState", VideoJsState.jsOrdinalState(VideoStateMachine.instance.currentState)
                )
                .add("allowToEditForms", orgConfigs.get(95))
                .add("isAccessToClosedIncidentsPermission", resolver.canViewTabsForClosedIncidents())
                .add("isAllowCancelIncidentFromMobilePermission", resolver.isAllowCancelIncidentFromMobilePermission())
                .add("isAllowResponderEditFormIncidentsInAllDoneStatePermission",
                    resolver.isAllowResponderEditFormIncidentsInAllDoneStatePermission())
                .add("responderDefaultTabWhenOnScene", PermissionProfileResolver.tabToJumpToWhenOnScene())
                .add("isAllowAccessToIncidentLogPermission", resolver.isAllowAccessToIncidentLog())
                .add("startTab", if (pnData?.updateType == PNData.UpdateType.FLASH_UPDATE) "chat" else "")

            // An id from the arguments takes priority when positive; otherwise the stored
            // configuration supplies it.
            appendQueryParameter("userId", (if (userId > 0) userId else settings.getUserId()).toString())
            appendQueryParameter("orgId", if (orgId > 0) orgId.toString() else settings.getOrgId().toString())
            appendQueryParameter("app_locale", Localisation.languageCulture)
            appendQueryParameter("incidentId", incidentId.toString())
            appendQueryParameter("unitSystem", Localisation.getUnitSystemVerb())
            appendQueryParameter("server", settings.getServerAuthority())
            appendQueryParameter("region", settings.generalCfg.get(GeneralData.Keys.LIVE_CHAT_URL))

            // Uri.Builder percent-encodes the JSON, so the page receives it as one parameter
            // value.
            appendQueryParameter("configs", configsJson.toString())
        }.build().toString()

        startWebView(initUrl)
    }

    private fun onPttButtonCLicked() {
        launchUI {
            // Navigation to the PTT screen is requested 200 ms after the tap, on the UI coroutine,
            // with the current incident id.
            delay(200)
            val pttBundle = bundleOf(
                "purpose" to "openStream",
                "incidentId" to incidentId
            )
            callInteractionListener(
                "NavigateToScreenName", bundleOf(
                    "arguments" to pttBundle,
                    ScreenNames::class.java.name to ScreenNames.PTT.name
                )
            )
        }
    }

    override fun onKeyboardChange(isUp: Boolean) {
        // The setter re-applies visibility, so the button hides while the keyboard is up and
        // returns when it closes, if still allowed.
        pttButtonShowLogic.inhibitButton = isUp
    }


    override fun onRefresh(reason: RefreshReason?, updateHint: RefreshHints?) {
        // Flash updates cause no refresh here; willReceiveEvent handles them by switching the page
        // to its chat tab.
        if ((updateHint as? UpdateByPushHint)?.updateType == PNData.UpdateType.FLASH_UPDATE) {
            // Filter out flash updates
        } else {
            if (reason == RefreshReason.ON_RESUME) {
                // compareAndSet both tests and clears the flag, so only the first resume after a
                // scan is skipped.
                if (dontRefreshOnNextResume.compareAndSet(true, false))
                    return
            }
            // A null reason is sent to the page as "---".
            invokeJSMethod("RefreshIncident", JsonBuilder().add("reason", reason?.name ?: "---").get())
            pttButtonShowLogic.handlePttButton(incidentId)
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume, so the listeners and ticks are active only while the fragment is
        // resumed.
        IncidentChangeRegistrar.remove(onIncidentChangedListener)
        VideoStateMachine.unregister(onVideoStateChange)
        panicCountdownHandler.unregisterForTicks(panicHandlerHandle)
    }

    override fun onResume() {
        super.onResume()
        IncidentChangeRegistrar.register(onIncidentChangedListener)
        VideoStateMachine.register(onVideoStateChange)
        panicHandlerHandle = registerForTicks()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        barcodeScanner.parse(requestCode, resultCode, data)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Re-registers after state restore, passing the current handle back.
        panicHandlerHandle = registerForTicks()
    }

    override fun finishedLoadingUrl(url: String) {
        super.finishedLoadingUrl(url)
        pttButtonShowLogic.handlePttButton(incidentId)
    }

    /**
     * Claims the event only when it is a flash-update push for this fragment's incident; anything
     * else returns false for other handling.
     */
    override fun willReceiveEvent(eventKind: EventKinds, extraData: Any?): Boolean {
        val data = (extraData as? PNData)
        if(data?.incidentId == incidentId && data.updateType == PNData.UpdateType.FLASH_UPDATE){
            invokeJSMethod("SwitchToTab", JsonBuilder().add("tabId", "Chats").get())
            return true
        }
        return false
    }

    /**
     * Sends the countdown state to the page. IncidentId is added only when counting and the
     * ticking incident is this one, so the page gets the count without an id otherwise. An
     * exception while building is swallowed and whatever was built is still sent.
     */
    private fun onCountdownTick(tickingIncidentId: Long, secRemaining: Long, isCounting: Boolean) {
        val countObj = JsonBuilder()
        try {
            countObj.add("Countdown", secRemaining)
            countObj.add("IsActive", isCounting)
            if (isCounting) {
                if(tickingIncidentId == incidentId) {
                    countObj.add("IncidentId", tickingIncidentId)
                }
            }
        } catch (ex: Exception) {
        }
        invokeJSMethod("CountdownSosTick", countObj.get())
    }

    /**
     * activity!! throws if the fragment is detached when this runs.
     */
    private fun registerForTicks() = panicCountdownHandler.registerForTicks(activity!!, this::onCountdownTick, panicHandlerHandle)

    /**
     * The button is shown only when shouldShow (the result of the incident query) is true and
     * inhibitButton (keyboard up) is false.
     */
    inner class PttButtonShowLogic {

        var inhibitButton = false
            set(value) {
                field = value
                showPttButton(shouldShow && !inhibitButton)
            }
        var shouldShow = false

        fun isAllowedToUsePtt() = resolver.isAllowedToUsePtt()

        fun handlePttButton(incidentId: Long, statusId: Int? = null){
            @Suppress("MemberVisibilityCanBePrivate")
            fun showFloatingButtonSync(li: Long, statId: Int?): Boolean {
                var show = false
                if (resolver.isAllowedToUsePtt()) {
                    val incident = Query3CachedFetcher.instance.queryIncidentData(
                        li, Query3CachedFetcher.SettingType.RESPONDER, false
                    )
                    // An explicit statId wins; otherwise the status is looked up for this user in
                    // the incident.
                    val userStatus = statId ?:
                    incident?.userInIncidentFor(if (userId > 0) userId else ConfigurationStore.getInstance().getUserId())?.userStatus
                    // Only a valid incident that is neither all done nor closed can show the
                    // button. Because && binds tighter than ||, show is true when: the user is a
                    // supervisor and some user has a relevant PTT status; or the user is a
                    // supervisor and the incident has a PTT channel; or the user's own status is
                    // relevant.
                    if(incident != null && incident.isValid() && !incident.isAllDone && !incident.isClosed) {
                        show = resolver.isSupervisor() && (incident.usersInIncident?.any {
                            PttModel.IncidentGroupsApi.relevantStatusesInIncident.contains(it.userStatus)
                        } == true) ||
                                resolver.isSupervisor() && incident.pttChannelId.neitherNullNorEmpty() ||
                                PttModel.IncidentGroupsApi.relevantStatusesInIncident.contains(userStatus)
                    }
                }
                return show
            }


            launchUI {
                val context = activity ?: return@launchUI

                // This build flag hides the button at once, with no animation, and skips the
                // incident query.
                if(Meta(context).getFlag("conceal_ptt_incident")){
                    pttButton?.visibility = View.GONE
                    return@launchUI
                }

                // The incident query is synchronous, so it runs on the Default dispatcher and the
                // result is applied back on the UI coroutine.
                withContext(Dispatchers.Default) {
                    showFloatingButtonSync(incidentId, statusId)
                }?. let {
                    shouldShow = it
                    showPttButton(shouldShow && !inhibitButton)
                    // Visibility is also set directly here, using the same condition as the
                    // animation.
                    pttButton?.visibility = if (shouldShow && !inhibitButton) View.VISIBLE else View.GONE
                }
            }
        }


        fun showPttButton(show: Boolean) {
            // Fades from the button's current alpha to the target, so repeated calls do not jump.
            val (alpha, visibility) = if (show) 1f to View.VISIBLE else 0f to View.GONE
            AlphaAnimation(pttButton?.alpha ?: 0f, alpha).animateViewWith(pttButton) {
                it.visibility = visibility
            }
        }
    }


    private fun cancelFetchJob() {
        try {
            // Only an active job is cancelled, and any exception from doing so is ignored.
            fetchJob.get()?. takeIf { it.isActive }?. cancel()
        } catch (ignore: Exception) {}
    }


    private inner class OnIncidentChange : IncidentChangeRegistrar.OnIncidentChangeListener {
        /**
         * Change and close events refresh with reason PUSH_NOTIFICATION, which the resume flag
         * never skips. The incidentId argument is not compared, so a change to any incident
         * refreshes this page; other event types do nothing.
         */
        override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event, incidentId: Long, statusId: Int) {
            when (eventType){
                IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE,
                IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE -> {
                    onRefresh(RefreshReason.PUSH_NOTIFICATION)
                }
            }
        }
    }

    private inner class OnVideoStateChange : VideoStateMachine.VideoStateListener {
        override fun onStateChange(state: VideoState) {
            // Passes each video state change to the page in the same encoding used for the initial
            // "videoStreamingState" config value.
            invokeJSMethod("adjustVideoButtonStatus", JsonBuilder()
                .add("videoStreamingState", VideoJsState.jsOrdinalState(state)).get())
        }
    }

}
