/*
 * Routes requests from the web layer to native behaviour on the main activity. Named JS plugin
 * actions arrive at small JsCallback delegates, which switch or close fragment screens, update
 * incident state, dial numbers, start camera capture or video, and set geo guards. Screen changes
 * funnel through jumpToScreen, which builds the fragment for a ScreenNames value, drops the
 * earlier entry of that screen from the back stack and then runs an optional post action.
 * registerListeners and unregisterListeners work as a pair, adding and removing the same delegate
 * instances created once in the constructor. One CameraDriver serves capture requests, activity
 * results and saved instance state, so all three must reach the same handler object.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.event_handlers

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.CameraPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsCallback
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsPluginRegister
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.NFPlugin
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.mission.IncidentStateActions
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushIncidentBehaviourRules
import ae.mivovio.staysafe.stayathome.model.systemstate.AutoOnSceneEngine
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.MessageFrameFragment
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.DynamicStatusFragment
import ae.mivovio.staysafe.stayathome.ui.screens.FragmentCallback
import ae.mivovio.staysafe.stayathome.ui.screens.JournalFragment
import ae.mivovio.staysafe.stayathome.ui.screens.JournalMapFragment
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.ReporterFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ResponderFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.ui.screens.WebViewFragment
import ae.mivovio.staysafe.stayathome.ui.screens.dashboard.DashboardV2Fragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.camera.CameraDriver
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.fragments.fragManager
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.telephony.TelephonyUtils
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The FragmentCallback is kept only through a WeakReference handed to every fragment built here,
 * so the handler does not keep that callback alive; the activity itself is held strongly by the
 * handler and its delegates.
 */
class ActivityEventHandler(val activity: MainActivity, fragmentCallback: FragmentCallback) {
    /**
     * Companion members need no handler instance, so the nested non-inner delegates below can call
     * getFragmentFromScreenName and jumpToScreen directly.
     */
    companion object {
        private const val LOG_TAG = "ActivityEventHandler"

        /**
         * Maps a screen name to a new fragment whose name and weak listener are set through
         * setCustomArgs. A null name, or any ScreenNames value without a branch here, yields null,
         * and callers then do nothing.
         */
        private fun getFragmentFromScreenName(toScreen: ScreenNames?, listenerRef: WeakReference<FragmentCallback>): CustomArgsFragment? {
            if (toScreen != null) {
                return when (toScreen) {
                    ScreenNames.MESSAGES -> MessageFrameFragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.REPORTER -> ReporterFragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.RESPONDER -> ResponderFragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.INCIDENTS -> JournalFragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.INCIDENTS_MAP -> JournalMapFragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.DASHBOARD -> DashboardV2Fragment().setCustomArgs(toScreen.name, listenerRef)
                    ScreenNames.UPDATE -> DynamicStatusFragment().setCustomArgs(toScreen.name, listenerRef)
                    else -> null
                }
            }
            return null
        }

        /**
         * Opens toScreen unless the activity is finishing or the name has no fragment. Any
         * exception ends the jump quietly and leaves the current screen in place.
         */
        fun jumpToScreen(toScreen: ScreenNames?, incidentId: Long, postAction: String?,
                         activity: AppCompatActivity, listenerRef: WeakReference<FragmentCallback>) {
            try {
                if (!activity.isFinishing && toScreen != null) {
                    val fragment = getFragmentFromScreenName(toScreen, listenerRef)
                    if (fragment != null) {
                        if (toScreen == ScreenNames.DASHBOARD) {
                            // Pops the dashboard entry and everything above it, returning the
                            // stack to what lay beneath the dashboard before a new one is added.
                            activity.supportFragmentManager.popBackStack(toScreen.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                        // Only RESPONDER with a positive incidentId gets an open-mission bundle
                        // built from the stored org and user ids; an incidentId of 0 or below
                        // opens the screen with only its custom args.
                        if (toScreen == ScreenNames.RESPONDER && incidentId > 0) {
                            val cfs = ConfigurationStore.getInstance()
                            fragment.arguments = ScreenFactory.generateOpenMissionArgumentsBundle(cfs.orgId, cfs.userId, incidentId)
                        }

                        launchFragment(toScreen, activity, fragment)
                        // The post action is scheduled through JobManager.postMain rather than run
                        // inline, after the fragment transaction has been committed.
                        JobManager.postMain(Runnable { executePostAction(activity, postAction) }, 10)
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Reads postAction as colon-separated pieces with empty pieces dropped; only a first piece
         * of "tel", in any case, acts, dialing the second piece. Example: "tel:555" gives
         * ["tel","555"] and dials 555, "TEL::555" gives the same pair, and "tel:1:2" dials 1. A
         * bare "tel" fails at index 1 and the exception is swallowed. A null postAction does
         * nothing.
         */
        fun executePostAction(activity: Activity, postAction: String?) {
            if (postAction != null) {
                val splitAction = postAction.split(":").filter { it.isNotEmpty() }.toTypedArray()
                try {
                    val action = splitAction[0]
                    val data = splitAction[1]
                    if (action.equals("tel", ignoreCase = true)) {
                        TelephonyUtils.dial(activity, data)
                    }
                } catch (_: Exception) {
                }

            }
        }

        /**
         * Removes the latest entry named toScreen, together with everything above it, before
         * adding the fresh fragment. Example: with entries DASHBOARD, REPORTER, RESPONDER, opening
         * REPORTER pops REPORTER and RESPONDER, then adds a new REPORTER, leaving DASHBOARD,
         * REPORTER. The pop and the commit are both queued on the FragmentManager and run in that
         * order.
         */
        private fun launchFragment(toScreen: ScreenNames, activity: AppCompatActivity, fragment: Fragment) {
            val fragMan = activity.supportFragmentManager
            fragMan.popBackStack(toScreen.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The fragment is added, not replaced, into mainContentContainer. The screen name
            // serves as both tag and back-stack name, which lets CloseScreenDelegate find the
            // fragment from a back-stack entry.
            fragMan.beginTransaction().add(R.id.mainContentContainer, fragment, toScreen.name)
                    .addToBackStack(toScreen.name).commit()
        }

    }

    /**
     * Taken from GlobalCallbackRegistrar under the key "JSPlugin"; the non-null cast in init
     * throws if that key returns null or another type.
     */
    private var jsPluginCallbackReg: JsPluginRegister? = null
    private val closeScreenDelegate: JsCallback
    private val switchToScreenDelegate: JsCallback
    private val captureCallback: JsCallback
    private val onChangeUserStatus: JsCallback
    private val onCallDispatchCentreDelegate: JsCallback
    private val onJsEvent: JsCallback
    private val onMobilityChange: JsCallback
    /**
     * Kept in a field so unregisterListeners can pass VideoStateMachine the same instance it
     * registered.
     */
    private val videoListener: OnVideoStateChange
    /**
     * Used by CaptureRequestDelegate, onActivityResult and the instance-state methods alike.
     */
    private val cameraDriver: CameraDriver

    private val networkEvents: CommunicationMonitor.NetworkEvents

    init {
        this.videoListener = OnVideoStateChange(activity)
        this.cameraDriver = CameraDriver()
        this.networkEvents = NetworkEventsHandler()


        jsPluginCallbackReg = GlobalCallbackRegistrar.getInstance()
                .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        // One weak reference is shared by every delegate that builds fragments, so they all reach
        // the same FragmentCallback while it lives.
        val activityRef = WeakReference(fragmentCallback)

        closeScreenDelegate = CloseScreenDelegate(this.activity, activityRef)
        switchToScreenDelegate = SwitchToScreenDelegate(this.activity, activityRef)
        captureCallback = CaptureRequestDelegate(this.activity)
        onChangeUserStatus = UserStatusChangeDelegate(this.activity)
        onCallDispatchCentreDelegate = OnCallDispatchCentreDelegate(this.activity)
        onJsEvent = JSEventDelegate(this.activity, activityRef)
        onMobilityChange = OnMobilityChangeDelegate(this.activity)
    }

    /**
     * Each JS action name maps to exactly one delegate; "CaptureAction" is a literal key rather
     * than an NfActions name. Video state and network events are subscribed here as well.
     */
    fun registerListeners() {
        jsPluginCallbackReg?.register(NFPlugin.NfActions.closeHostingScreen.name, closeScreenDelegate)
        jsPluginCallbackReg?.register(NFPlugin.NfActions.switchToScreen.name, switchToScreenDelegate)
        jsPluginCallbackReg?.register(NFPlugin.NfActions.setIncidentUserStatus.name, onChangeUserStatus)
        jsPluginCallbackReg?.register(NFPlugin.NfActions.callDispatchCenter.name, onCallDispatchCentreDelegate)
        jsPluginCallbackReg?.register(NFPlugin.NfActions.reportEvent.name, onJsEvent)
        jsPluginCallbackReg?.register(NFPlugin.NfActions.setUserMobility.name, onMobilityChange)
        jsPluginCallbackReg?.register("CaptureAction", captureCallback)
        VideoStateMachine.register(videoListener)

        CommunicationMonitor.register(networkEvents)
    }

    /**
     * Mirrors registerListeners key for key, passing the very objects stored in the fields.
     */
    fun unregisterListeners() {
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.closeHostingScreen.name, closeScreenDelegate)
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.switchToScreen.name, switchToScreenDelegate)
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.setIncidentUserStatus.name, onChangeUserStatus)
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.callDispatchCenter.name, onCallDispatchCentreDelegate)
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.reportEvent.name, onJsEvent)
        jsPluginCallbackReg?.unregister(NFPlugin.NfActions.setUserMobility.name, onMobilityChange)
        jsPluginCallbackReg?.unregister("CaptureAction", captureCallback)
        VideoStateMachine.unregister(videoListener)

        CommunicationMonitor.unregister(networkEvents)
    }

    /**
     * Logs the request code in hex and the result code in decimal, then returns the camera
     * driver's Boolean unchanged.
     */
    fun onActivityResult(activity: AppCompatActivity, requestCode: Int, resultCode: Int, intent: Intent): Boolean {
        Log.d(javaClass.simpleName, String.format(Locale.getDefault(), "Req=%x, resultCode=%d, ", requestCode, resultCode))
        return cameraDriver.onActivityResult(activity, requestCode, resultCode, intent)
    }

    /**
     * Null bundles are skipped; camera state written here is read back by onRestoreInstanceState.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            cameraDriver.saveState(outState)
        }
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            cameraDriver.restoreState(savedInstanceState)
        }
    }

    /**
     * Handles closeHostingScreen by going back one screen, or by rebuilding the only screen when
     * there is nothing to go back to.
     */
    private class CloseScreenDelegate(private val activity: AppCompatActivity,
                                      private val listenerRef: WeakReference<FragmentCallback>) : JsCallback {
        /**
         * The work is handed to JobManager.runMain and skipped entirely when the activity is
         * finishing.
         */
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            JobManager.runMain(Runnable {
                if (!activity.isFinishing) {
                    val fragMan = activity.supportFragmentManager
                    if (fragMan.backStackEntryCount > 1) { // There is more than one fragment to go back to.
                        fragMan.popBackStack()
                    } else {
                        try {
                            // With one entry left, the bottom entry's name is the tag of its
                            // fragment, which is cast to WebViewFragment; that fragment's name
                            // must be a ScreenNames constant. An empty stack, another fragment
                            // type or an unknown name throws, and the exception is only logged.
                            val firstFragment = fragMan.getBackStackEntryAt(0)
                            val webViewFragment = fragMan.findFragmentByTag(firstFragment.name) as WebViewFragment
                            val screenName = ScreenNames.valueOf(webViewFragment.name)
                            val oldArgs = webViewFragment.arguments
                            // A fresh fragment of the same screen takes over the old arguments and
                            // replaces the container contents without a back-stack entry, so the
                            // screen reloads instead of leaving the container empty.
                            val newFragment = getFragmentFromScreenName(screenName, listenerRef)
                            if (newFragment != null) {
                                newFragment.arguments = oldArgs
                                fragMan.beginTransaction().replace(R.id.mainContentContainer, newFragment, screenName.name).commit()
                            }
                        } catch (e: Exception) {
                            Log.printStackTrace(e)
                        }

                        // Logged each time the last-screen path runs, whether or not the rebuild
                        // succeeded.
                        Log.d(LOG_TAG, "The last fragment requests to be dismissed, but it's the last fragment!")
                    }
                }
            })

        }

    }

    /**
     * Expects requestData[0] to be NFPlugin.SwitchToScreenArguments. The cast sits in the
     * Runnable, outside jumpToScreen's own catch, so a different payload throws from there.
     */
    private class SwitchToScreenDelegate(private val activity: AppCompatActivity,
                                         private val listenerRef: WeakReference<FragmentCallback>) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            JobManager.runMain(Runnable {
                val args = requestData[0] as NFPlugin.SwitchToScreenArguments
                val toScreen = args.toScreen
                val incidentId = args.incidentId
                val postAction = args.postAction

                jumpToScreen(toScreen, incidentId, postAction, activity, listenerRef)
            })
        }

    }

    /**
     * requestData holds the incident id as a Long and, optionally, a status Int; with a single
     * element the status stays -1. Example: (42L) gives status -1, and (42L, 3) gives 3. Both
     * casts run first, so a wrong type or empty data is caught and logged and neither step runs.
     */
    private class UserStatusChangeDelegate internal constructor(private val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            try {
                val incId = requestData[0] as Long
                var status: Int = -1
                if (requestData.size >= 2) {
                    status = requestData[1] as Int
                }

                // The notification removal goes through JobManager.runMain, while the registrar
                // call below is made directly in this method.
                JobManager.runMain(Runnable { NotificationsWrapper(activity).removeNotification(incId) })

                IncidentChangeRegistrar.call(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CHANGE, incId, status)
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }

        }
    }

    /**
     * Declared inner so it uses the handler's own cameraDriver, the same instance that later
     * receives onActivityResult.
     */
    private inner class CaptureRequestDelegate internal constructor(private val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            // Capture proceeds only when PermissionManager.request returns 0 for camera and
            // external storage; any other result ends the call with nothing done.
            if (PermissionManager.getInstance().request(activity, PermissionManager.Permission.CAMERA, PermissionManager.Permission.EXTERNAL_STORAGE) == 0) {
                Log.v(ActivityEventHandler::class.java.simpleName, "Calling capture handler")
                val parameters = requestData[0] as CameraPlugin.CameraParameters
                // Size and JPEG quality come from the plugin parameters and are set before the
                // overlay container and the capture or pick call.
                cameraDriver.setSize(parameters.targetWidth, parameters.targetHeight).setJpgQuality(parameters.quality)
                cameraDriver.setPreviewContainerView(R.id.overlayLayout)

                // Source type 1 takes a new picture, anything else picks an existing one
                if (parameters.sourceType == 1) {
                    cameraDriver.capture(activity, 1)
                } else {
                    cameraDriver.pick(activity)
                }
            }
        }
    }

    /**
     * Dispatches reportEvent payloads by their "name" field. Both sides are lowercased, so
     * "inscreen" and "InScreen" match alike. A missing name becomes "none" and, like any unknown
     * name, is ignored.
     */
    inner class JSEventDelegate(private val hostingActivity: AppCompatActivity, val listenerRef: WeakReference<FragmentCallback>) : JsCallback {

        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            val json = (requestData[0] as JsonParser)
            val name = json.safeStr("name", "None").toLowerCase()
            if (name == "CameraClickedWithData".toLowerCase()) {
                onCameraClick(json, hostingActivity)
            } else if (name == "InScreen".toLowerCase()) {
                onMoveToScreen(json, hostingActivity)
            } else if (name == "AutoOnScene".toLowerCase()) {
                onRequestGeoGuard(json, hostingActivity)
            } else if (name == "SelfDispatch".toLowerCase()) {
                onSelfDispatch(json, hostingActivity)
            } else if (name == "CancelIncident".toLowerCase()) {
                onCancelIncident(json)
            }

        }

        /**
         * IncidentID is read from the "value" object; when it is missing, -1 is passed on
         * unchanged, always with status -1.
         */
        private fun onCancelIncident(json: JsonParser) {
            val incId = json.jsonParser("value").lng("IncidentID", -1)
            IncidentChangeRegistrar.call(IncidentChangeRegistrar.Event.NATIVE_INCIDENT_CLOSE, incId, -1)
        }

        /**
         * Acts only for a positive IncidentID. The NO_NOTIFICATION rule is set before any state
         * change. The state report and countdown handler then run in the incident's coroutine
         * context, and the UI steps follow once that block returns.
         */
        private fun onSelfDispatch(json: JsonParser, hostingActivity: AppCompatActivity) {
            val incId = json.jsonParser("value").lng("IncidentID", -1)
            if (incId > 0) {
                PushIncidentBehaviourRules.instance.rule(incId, PushIncidentBehaviourRules.Rules.NO_NOTIFICATION, true)
                launchUI {
                    val cor = IncidentStateActions.coroutineFor(incId)
                    cor.withContext {
                        IncidentStateActions.reportStateUnsafe(hostingActivity, incId, 115)
                        CountDownPanicHandler.onDispatchedToIncident(hostingActivity, incId)
                    }

                    try {
                        // Drops the incident notification and clears REPORTER and what lies above
                        // it, then opens RESPONDER. Because incId is positive here, jumpToScreen
                        // attaches the open-mission arguments. Exceptions in these steps are
                        // ignored.
                        NotificationsWrapper(hostingActivity).removeNotification(incId)

                        hostingActivity.supportFragmentManager.popBackStack(ScreenNames.REPORTER.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        jumpToScreen(ScreenNames.RESPONDER, incId, null, hostingActivity, listenerRef)

                    } catch (ignored: Exception) {

                    }
                }
            }
        }

        /**
         * Type "toggle" or "start", in any case, with a positive incidentId drives video for that
         * incident. Every other case, including a missing type or an id of 0, stops any running
         * video. Example: type "start" with incidentId 7 starts video for 7, while type "start"
         * with incidentId -1 stops video instead.
         */
        private fun onCameraClick(json: JsonParser, hostingActivity: Activity) {
            val args = json.jsonParser("value")
            val id = args.parseInt("incidentId", -1)
            val cmd = args.safeStr("type")
            val videoFacade = VideoFacade()
            if ("toggle".equals(cmd, true) && id > 0) {
                videoFacade.toggleVideo(hostingActivity, id.toLong())
            } else if ("start".equals(cmd, true) && id > 0) {
                videoFacade.startVideo(hostingActivity, id.toLong())
            } else {
                videoFacade.stopVideoIfRunning(hostingActivity)
            }
        }

        /**
         * Only a "responder" screen with a positive incidentId removes that incident's
         * notification; other screens change nothing.
         */
        private fun onMoveToScreen(json: JsonParser, hostingActivity: Activity) {
            val args = json.jsonParser("value")
            val screenName = args.safeStr("screenName")
            val incId = args.parseInt("incidentId", -1)
            if ("responder".equals(screenName, true) && incId > 0) {
                NotificationsWrapper(hostingActivity).removeNotification(incId)
            }
        }

        /**
         * Coordinates default to -1000.0, outside any real latitude (-90 to 90) or longitude (-180
         * to 180), so the -500.0 checks pass only when both values were sent. Example: lat 25.2
         * with no lon leaves longitude at -1000.0, and no geo guard is set. The location time is
         * the current time from TimeCalc.
         */
        private fun onRequestGeoGuard(json: JsonParser, hostingActivity: Activity) {
            val args = json.jsonParser("value")
            val incId = args.parseInt("incidentId", -1)
            val location = Location("NFGeoGuard")
            location.latitude = args.dbl("lat", -1000.0)
            location.longitude = args.dbl("lon", -1000.0)
            location.time = TimeCalc.currMs()

            if (incId > 0 && location.longitude > -500.0 && location.latitude > -500.0) {
                val autoOnSceneEngine = AutoOnSceneEngine.getInstance(hostingActivity)
                autoOnSceneEngine.setGeoGuardForIncident(incId.toLong(), location)
            }
        }
    }

    /**
     * Reacts to video state only while PanicShell reports idle; otherwise the view finder is left
     * as it is.
     */
    class OnVideoStateChange(private val activity: AppCompatActivity) : VideoStateMachine.VideoStateListener {

        private fun setupFloatingViewFinder(state: VideoState, activity: FragmentActivity) {
            val videoCapture = VideoFacade()
            // A started or starting video always gets its view finder restored into overlayLayout,
            // whatever state was passed in.
            if (VideoStateMachine.isVideoStartedOrStarting()) {
                videoCapture.restoreViewFinderAsNeeded(activity, R.id.overlayLayout)
            } else if (state == VideoState.IDLE ||
                    state == VideoState.STOPPING_VIDEO ||
                    state == VideoState.AFTER_ERROR) {

                // For IDLE, STOPPING_VIDEO and AFTER_ERROR, the fragment tagged
                // "ViewFinderFragment" is removed if present; any other state with no running
                // video changes nothing.
                JobManager.runMain(Runnable {
                    val frag = activity.fragManager
                            .findFragmentByTag("ViewFinderFragment")
                    if (frag != null) {
                        activity.fragManager
                                .beginTransaction()
                                .remove(frag)
                                .commit()
                    }
                })
            }
        }

        override fun onStateChange(state: VideoState) {
            if (PanicShell.getInstance(activity).isIdle()) {
                setupFloatingViewFinder(state, activity)
            }
        }
    }

    /**
     * PanicModel.getInstance may return null, and then no number is dialled; the request data is
     * never read.
     */
    private class OnCallDispatchCentreDelegate internal constructor(val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            JobManager.runMain(Runnable {
                val panicModel = PanicModel.getInstance(activity)
                panicModel?.dialEmergencyNumber()
            })
        }
    }

    /**
     * Any setUserMobility request, whatever its data, triggers a new fetch of user details.
     */
    private class OnMobilityChangeDelegate(private val activity: AppCompatActivity) : JsCallback {
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            UserDetailsFetcher().refreshUserDetails(activity)
        }
    }

    /**
     * Registered and unregistered with CommunicationMonitor alongside the JS delegates.
     */
    private inner class NetworkEventsHandler internal constructor() : CommunicationMonitor.NetworkEvents {
        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {

        }
    }

}
