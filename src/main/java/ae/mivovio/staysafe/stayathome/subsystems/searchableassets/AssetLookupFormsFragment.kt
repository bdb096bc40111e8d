/*
 * Shows an asset's form in a WebView loaded from bundled HTML, or a "nothing to show" label when
 * the asset has no form template. onCreateView inflates the layout. onViewCreated then shows the
 * progress view and calls setupView, either at once with the asset data or later through a change
 * listener when the data has not arrived yet. setupView builds the BrowserWrapper and JsBridge and
 * loads the page unless state is being restored. On each resume, a refresh request is queued into
 * the page's RxQueue through invokeJSMethod. onDestroyView unregisters the listener and releases
 * the wrapper.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.jsbridge.JsBridge
import ae.mivovio.staysafe.stayathome.model.analytics.GoogleAnalytics
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.ui.screens.BrowserFactory
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import com.applanga.android.Applanga
import org.json.JSONObject

@MainThread
class AssetLookupFormsFragment : AssetLookupOneTabFragment() {
    companion object {
        private var alternativePath: String? = null
        private fun pathFromRoot(relPath: String): String {
            return (alternativePath ?: "file:///android_asset") + "/www/" + relPath
        }

        private const val ASSET_FORM_PAGE_URL = "form/main/html/index.html"
        private const val LOG_TAG = "AssetLookupForms"
    }

    private lateinit var webView: WebView
    private var webViewWrapper: BrowserWrapper? = null
    private var jsBridge: JsBridge? = null
    private var busyView: View? = null

    /**
     * This stays empty unless onViewCreated had to wait for data. onDestroyView unregisters it
     * either way.
     */
    private var changeListenerHandle = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no host activity, no view is created.
        val activity = activity ?: return null

        inflater.inflate(R.layout.asset_lookup_forms_fragment, container, false)?.let { view ->
            webView = view.findViewById(R.id.assetLookupFormWebView)
            busyView = view.findViewById(R.id.fragmentWebViewProgress)
            // This is paired with commitToSlideScreen in onDestroyView.
            KeyboardUtils.relinquishSlide(activity)
            return view
        }

        return null
    }

    override fun onDestroyView() {
        model?.itemInterface?.changeListener?.unregister(changeListenerHandle)

        super.onDestroyView()

        KeyboardUtils.commitToSlideScreen(activity)

        // Callbacks are cleared before cleanup so a late load finish no longer runs the lambda
        // that hides busyView.
        webViewWrapper?.callbacks = null
        webViewWrapper?.cleanup()
        webViewWrapper = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        busyView?.visibility = View.VISIBLE
        val itemInterface = model?.itemInterface
        itemInterface?.let {
            val assetData = itemInterface.assetData
            // With saved state, setupView creates the wrapper but skips loading the URL. This runs
            // before onViewStateRestored, so the wrapper exists when restoreState is called.
            if (assetData != null && savedInstanceState != null) {
                setupView(assetData, savedInstanceState)
            } else if (assetData != null) {
                setupView(assetData)
            } else {
                // Data that arrives later is handled on the main thread with no saved state, so
                // the form page is loaded fresh.
                changeListenerHandle = itemInterface.changeListener.register { change ->
                    JobManager.runMain {
                        setupView(change)
                    }
                }
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    @UiThread
    override fun onSaveInstanceState(outState: Bundle) {
        webViewWrapper?.saveState(outState)
        super.onSaveInstanceState(outState)
        Log.d(LOG_TAG, "onSaveInstanceState")
    }

    @UiThread
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d(LOG_TAG, "onViewStateRestored")
        // State is restored only if setupView has already created a wrapper; otherwise the saved
        // state is ignored.
        savedInstanceState?.let { webViewWrapper?.restoreState(it) }
    }

    @UiThread
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(LOG_TAG, "onActivityCreated")
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            GoogleAnalytics.reportScreen(it, this.javaClass.simpleName)

            // Attempt to trigger a refresh
            onRefresh()
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            GoogleAnalytics.clearScreen(it)
        }
    }

    @UiThread
    private fun onRefresh() {
        // Refresh data
        invokeJSMethod("RefreshIncident", null)
    }

    @UiThread
    private fun setupView(data: AssetLookupDetailsItem?, savedInstanceState: Bundle? = null) {
        val activity = activity ?: return

        // Null data or a null templateId counts as 0. Any value of 0 or below shows the label
        // instead of the form.
        if ((data?.templateId ?: 0) > 0) {
            webView.visibility = View.VISIBLE
            val webViewWrapper = BrowserFactory.createBrowser(activity, webView)
            this.webViewWrapper = webViewWrapper
            webViewWrapper.callbacks = BrowserWrapper.Callbacks(
                finishedLoadingUrl = { busyView?.visibility = View.GONE }
            )
            jsBridge = JsBridge(activity, webViewWrapper)
            // When state is being restored, restoreState brings back the page, so loading the URL
            // again is skipped.
            if (savedInstanceState == null) {
                onCreateWebView()
            }
        } else {
            webView.visibility = View.GONE
            busyView?.visibility = View.GONE
            view?.let { view ->
                view.findViewById<TextView>(R.id.fragmentWebViewNothingToShow)?.apply {
                    Applanga.setText(this, getStr(R.string.no_form_for_asset_label))
                    visibility = View.VISIBLE
                }
            }
        }
    }

    // load the form
    @UiThread
    private fun onCreateWebView() {
        val path = pathFromRoot(ASSET_FORM_PAGE_URL)
        // encodedPath keeps the path as given, without re-encoding it.
        val uri = Uri.Builder().encodedPath(path).build().toString()
        startWebView(uri)
    }

    @UiThread
    private fun startWebView(url: String) {
        webViewWrapper?.loadUrl(url)
    }

    @UiThread
    private fun invokeJSMethod(methodKind: String, data: JSONObject?) {
        // The checks run inside the posted block, so they see the fragment's state at execution
        // time rather than at call time.
        JobManager.runMain {
            val activity = activity
            if (activity == null) {
                // Purposeful no-op
            } else if (webViewWrapper == null || activity.isFinishing) {
                // Purposeful no-op
            } else {
                // For RefreshIncident with null data, this produces
                // RxQueue.queue("RefreshIncident", null);. Non-null data is embedded as a
                // single-quoted string and parsed in the page.
                val wrappedData = if (data == null) "null" else "JSON.parse('${data}')"
                val code = "RxQueue.queue(\"$methodKind\", $wrappedData);"
                // A script error is caught in the page and logged to the browser console instead
                // of escaping the call.
                webViewWrapper?.executeScript("try {$code} catch (e) {console.log(e);}")
            }
        }
    }
}
