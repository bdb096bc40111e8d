package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.jsbridge.JsBridge
import ae.mivovio.staysafe.stayathome.model.analytics.GoogleAnalytics
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

/**
 * WebViewFragment is a base class to a fragment that uses a web-view. It handles the wrapping of
 * the web-view and hosting the JSBridge and incorporating calls from the web to native. It also
 * includes a progress-view that is activated as long as the web-view is not ready.
 */
open class WebViewFragment : CustomArgsFragment() {
    /**
     * Alternative path for file:///android_asset
     */
    companion object {
        private const val LOG_TAG = "WebViewFragment"
        @Suppress("LocalVariableName")
        var alternativePath: String? = null
    }

    /**
     * View for displaying progress until the page has finished loading
     */
    private var progressView: ProgressBar? = null

    /**
     * JS Bridge
     */
    protected var jsBridge: JsBridge? = null

    /** Browser wrapper */
    protected var webViewWrapper: BrowserWrapper? = null

    /** Push notification registrar */
    private val pushNotificationsRegistrar: PushNotificationsRegistrar =
        GlobalCallbackRegistrar.getInstance().getRegister (
            "PushNotificationRegistrar",
            PushNotificationsRegistrar::class.java
        ) as PushNotificationsRegistrar

    /** On push notification callback */
    private val pushNotificationCallback = OnPush ()

    /** User details changed */
    private val userDetailsListener = OnUserDetailsChange ()

    /** Refresh pending causes */
    private val refreshDescsPending = ConcurrentLinkedQueue<RefreshCauses> ()

    /** Last refresh call timestamp */
    private val lastRefreshCallTs = AtomicLong (-1L)

    // Lifecycle management
    // ====================

    /**
     *  When the fragment is first layed up
     */
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate (savedInstanceState)
        arguments?.let { parseArguments (it) }

        // These registrations live from onCreate to onDestroy, longer than the view. Callbacks can
        // therefore arrive while there is no web-view, and they only queue refresh causes.
        pushNotificationsRegistrar.register (
            "GenericPn", pushNotificationCallback)

        ConfigurationStore.instance.registrar.register (
            "UserDetailsChangedEvent", userDetailsListener)
    }

    /**
     * When the fragment is finally destroyed, not merely the system is realizing or restoring it
     */
    override fun onDestroy() {
        // Unregistered in reverse order of registration. Both use the same names as in onCreate.
        ConfigurationStore.instance.registrar.unregister (
            "UserDetailsChangedEvent", userDetailsListener)

        pushNotificationsRegistrar.unregister (
            "GenericPn", pushNotificationCallback)

        super.onDestroy()
    }

    /**
     * When the system tries to reclaim resources from this object, instructing it to save its
     * view-state etc.
     */
    override fun onSaveInstanceState (outState: Bundle) {
        // The web-view state is written into the same bundle before the superclass saves its own.
        webViewWrapper?.saveState (outState)
        super.onSaveInstanceState (outState)
        Log.d (LOG_TAG, "onSaveInstanceState")
    }

    /**
     * Restore the web-view state saved in onSaveInstanceState
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored (savedInstanceState)
        Log.d (LOG_TAG, "onViewStateRestored")
        // A fresh start has no saved state, and WebView.restoreState takes none.
        savedInstanceState?.let { webViewWrapper?.restoreState (it) }
    }

    /**
     * Logs when the hosting activity has been created
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d (LOG_TAG, "onActivityCreated")
    }

    /**
     * Inflate the layout and set up the web-view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        KeyboardUtils.relinquishSlide (activity)

        val view = inflater.inflate (R.layout.webview_fragment_layout, container, false)
        setupView (view, savedInstanceState)
        return view
    }

    /**
     * Called when the view is being destroyed
     */
    override fun onDestroyView () {
        super.onDestroyView()
        KeyboardUtils.commitToSlideScreen (activity)

        // References are cleared so that invokeJSMethod and back do nothing between view
        // destruction and the next onCreateView.
        jsBridge?.cleanup()
        jsBridge = null

        webViewWrapper?.cleanup()
        webViewWrapper = null
    }

    /**
     * Remove the progress view
     */
    open fun finishedLoadingUrl (url: String) {
        progressView?.visibility = View.GONE
    }

    /**
     * Method that actually sets the view
     *
     * @param parent the relative parent
     */
    private fun setupView (parent: View, savedInstanceState: Bundle?) {
        activity?.let {
            val webView = getWebView (parent)
            val wrapper = BrowserFactory.createBrowser (it, webView)
            webViewWrapper = wrapper
            val currProgressView = parent.findViewById<ProgressBar>(R.id.fragmentWebViewProgress)
            progressView = currProgressView
            // The progress bar stays visible until finishedLoadingUrl hides it.
            currProgressView?.visibility = View.VISIBLE
            val callbacks = BrowserWrapper.Callbacks (
                this::shouldOverrideUrl, this::finishedLoadingUrl)
            wrapper.callbacks = callbacks
            jsBridge = JsBridge (it, wrapper)

            // onCreateWebView runs only on a fresh start. After a restore, the page comes from the
            // state restored in onViewStateRestored.
            if (savedInstanceState == null) {
                onCreateWebView (parent)
            }
        }
    }

    /**
     * Parse the fragment arguments. The default implementation only logs them.
     */
    protected open fun parseArguments(arguments: Bundle) {
        Log.d (javaClass.simpleName, "Received arguments $arguments but has not parsed them")
    }

    /**
     * Start the web-view with the provided URI
     */
    protected fun startWebView (uri: String) {
        webViewWrapper?.loadUrl (uri)
    }

    /**
     * Queue a JS method call in the web-view
     *
     * @param methodKind the kind of the method to execute
     * @param data the data to push along
     */
    protected fun invokeJSMethod (methodKind: String, data: JSONObject?) {
        // The web-view is driven from the main thread. The activity and wrapper are checked inside
        // the posted job, because the view may have been destroyed by the time it runs.
        JobManager.runMain {
            activity?.let {
                if (webViewWrapper != null && !it.isFinishing) {
                    // The JSON text is passed as a quoted JS string literal
                    val parseData = if (data != null) {
                        "JSON.parse(${JSONObject.quote(data.toString())})"
                    } else {
                        "null"
                    }
                    val executeString = "RxQueue.queue(\"$methodKind\", $parseData);"
                    // The try/catch sends errors in the queued call to the console instead of
                    // letting them escape the script.
                    webViewWrapper?.executeScript(
                        "try {$executeString} catch (e) {console.log(e);}")
                }
            }
        }
    }

    /**
     * Find the web-view in the given container
     *
     * @param container the container to extract the web-view from.
     */
    private fun getWebView (container: View): WebView {
        return container.findViewById (R.id.fragmentWebView)
    }

    /**
     * Refresh the web-view. The default implementation only logs; screens that support refreshing
     * override it.
     *
     * @param reason reason for why the refresh has been woken up. This enables custom behaviour
     * @param updateHint optional hint about what has changed
     */
    protected open fun onRefresh (reason: RefreshReason?, updateHint: RefreshHints? = null) {
        Log.d (LOG_TAG,
            "Refresh should be called but there is no implementation for refresh " +
                "in this screen")
    }

    /** Request different refresh kinds */
    @Suppress("SameParameterValue")
    private fun requestRefresh (reason: RefreshReason, updateHint: RefreshHints? = null) {
        // Causes are queued even while the fragment is not active, so a push or unit change that
        // arrives in the background is handled on the next refresh.
        refreshDescsPending += RefreshCauses (reason, updateHint)
        if (isActive) {
            refreshIfPossible()
        }
    }

    /** Refresh with the highest-priority pending reason, at most once per second */
    private fun refreshIfPossible () {
        // Skip if the last refresh call was less than a second ago
        if (TimeCalc.msSince (lastRefreshCallTs.getAndSet (TimeCalc.now)) < 1000L) {
            // The timestamp was already moved by getAndSet, so calls arriving less than a second
            // apart keep pushing the window forward. Pending causes stay queued until a call gets
            // through.
            return
        }

        var refreshReason: RefreshReason? = null
        var refreshHint: RefreshHints? = null

        // All pending causes are folded into one onRefresh. The reason kept is the highest
        // priority; the strict less-than keeps the first queued of equal priority. The hint is the
        // first non-null hint, whichever cause carried it. For example, ON_RESUME, then
        // PUSH_NOTIFICATION with hint A, then UNIT_ASSIGNMENT with hint B gives PUSH_NOTIFICATION
        // with hint A.
        refreshDescsPending.processAll { item ->
            if ((refreshReason?.priority ?: -1) < item.reason.priority) {
                refreshReason = item.reason
            }
            refreshHint = refreshHint ?: item.hint
        }
        // Nothing is called when no cause was pending.
        refreshReason?.let { onRefresh (it, refreshHint) }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            GoogleAnalytics.reportScreen(it, this.javaClass.simpleName)
            // requestRefresh only refreshes when isActive. The extra call covers the case where
            // isActive is still false here. If the first call already ran, this one falls inside
            // the one-second window and returns.
            requestRefresh (RefreshReason.ON_RESUME)
            refreshIfPossible()
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            GoogleAnalytics.clearScreen(it)
        }
    }

    override fun back(): Boolean {
        // Without a wrapper this returns false, meaning the back press was not consumed here.
        return webViewWrapper?.back() ?: false
    }

    // Helpers
    // =======

    protected fun pathFromRoot (relPath: String) : String {
        val rootPath = if (alternativePath != null) {
            alternativePath
        } else {
            "file:///android_asset"
        }
        return "$rootPath/www/${relPath}"
    }

    // Abstract methods
    // ================

    /**
     * Called when the web-view is created
     */
    protected open fun onCreateWebView (fragmentView: View) {
    }

    open fun shouldOverrideUrl (url: String) : Boolean? {
        return null
    }

    // Inner classes and enums
    // ========================

    /** Reason for refresh */
    private data class RefreshCauses (
        val reason: RefreshReason,
        val hint: RefreshHints? = null)

    /** Refresh reason */
    protected enum class RefreshReason (val priority: Int) {
        /**
         * ON_RESUME has the lowest priority, so any push or unit-assignment cause queued with it
         * wins.
         */
        PUSH_NOTIFICATION (2),
        ON_RESUME (1),
        UNIT_ASSIGNMENT(2)
    }

    /** Hints about refresh */
    abstract class RefreshHints

    class UpdateByPushHint (val updateType: PNData.UpdateType) : RefreshHints()

    class UpdateByUnitChangeHint (val unitId: Long) : RefreshHints()

    /**
     * Custom callback class for when a push notification was successfully received
     */
    private inner class OnPush : PushNotificationCallback {
        override fun onPush (context: Context, pnGenPayload: PNGenPayload) { }
        override fun onPush (context: Context, mmisCode: Int, pnData: PNData) {
            // Only code 103 passes the push update type along as a hint; any other code refreshes
            // without a hint.
            if(mmisCode != 103) {
                requestRefresh (RefreshReason.PUSH_NOTIFICATION)
            }
            else {
                requestRefresh(RefreshReason.PUSH_NOTIFICATION, UpdateByPushHint(pnData.updateType))
            }

        }
    }

    /** Compared data for when the user details changes */
    private data class ComparedUserDetailsData (val unitId: Long) {
        constructor (userDetails: UserDetails) : this (userDetails.unitId)
    }

    private inner class OnUserDetailsChange : Runnable {
        /**
         * The baseline is taken when the fragment is constructed, so a unit change made before
         * then triggers no refresh.
         */
        private var refUserData = ComparedUserDetailsData (
            ConfigurationStore.instance.userDetails)

        override fun run () {
            val newUserData =
                ComparedUserDetailsData(ConfigurationStore.instance.userDetails)

            // Only a change of unitId triggers a refresh; other user-detail changes are ignored.
            if (newUserData.unitId != refUserData.unitId) {
                requestRefresh (RefreshReason.UNIT_ASSIGNMENT,
                    UpdateByUnitChangeHint(newUserData.unitId))
            }

            // The baseline moves on every call, so each unit change is reported once.
            refUserData = newUserData
        }
    }
}
