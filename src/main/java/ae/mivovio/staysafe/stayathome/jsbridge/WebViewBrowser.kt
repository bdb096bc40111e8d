/*
 * Wraps a single WebView behind BrowserWrapper. It configures settings, installs the chrome and
 * page clients, and exposes a localisation lookup to page scripts. Every bound interface name is
 * recorded so that cleanup can unbind it. cleanup then detaches and destroys the view, clearing
 * the shared reference, so every later call through webView does nothing. URL navigation first
 * asks the optional callbacks, then handles tel:, http(s) links by MIME type, and file URLs.
 * Content debugging is switched through a counter shared by all instances.
 */
package ae.mivovio.staysafe.stayathome.jsbridge

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.reference_counting.ReferenceCounter

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import com.applanga.android.Applanga

import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicReference

class WebViewBrowser(webView: WebView) : BrowserWrapper() {
    /**
     * Records names so that cleanup can remove each binding. Being a set, it stores a name bound
     * twice only once.
     */
    private val javascriptInterfaces = ConcurrentSkipListSet<String>()
    /**
     * The atomic reference lets cleanup take the view exactly once. After that, webView reads
     * null.
     */
    private val webViewRef = AtomicReference(webView)
    private val localisationInterface = LocalisationInterface()

    val webView: WebView?
        get() = webViewRef.get()

    init {
        webView.settings.run {
            defaultTextEncodingName = "utf-8"
            javaScriptEnabled = true
            allowContentAccess = true
            try {
                // Any Throwable from this setter is swallowed, so the rest of the setup still
                // runs.
                allowUniversalAccessFromFileURLs = false
            } catch (npe: Throwable) {
                // cannot set setAllowUniversalAccessFromFileURLs()
            }
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
        }
        webView.webChromeClient = ChromeClient()
        webView.webViewClient = BrowserClient()
        // Debugging follows the build type, but the global switch only changes when the shared
        // counter allows it.
        setDebuggingEnabled(BuildDetails.isDebugVersion())
        webView.setTag(R.id.APPLANGA_LOCALIZE, null)
        Applanga.attachWebView(webView)
        // Goes through bindObject so the name is recorded and unbound on cleanup.
        bindObject(localisationInterface, "LocalisationInterface")
    }

    override fun loadUrl(url: String) {
        webView?.loadUrl(url)
    }

    override fun executeScript(javascript: String) {
        // Runs the script as a javascript: URL in the current page. No result comes back.
        webView?.loadUrl("javascript:" + javascript)
    }

    override fun bindObject(javascriptInterface: Any, name: String) {
        // A blank name binds nothing and is not recorded.
        if (name.isNotBlank()) {
            javascriptInterfaces += name
            webView?.addJavascriptInterface(javascriptInterface, name)
        }
    }

    override fun cleanup() {
        // getAndSet(null) makes teardown run once. A second cleanup sees null and does nothing.
        webViewRef.getAndSet(null)?.run {
            // Passes false to the shared counter before the view is destroyed.
            setDebuggingEnabled(false)
            // Unbinds only the names registered through this instance's bindObject.
            javascriptInterfaces.forEach(::removeJavascriptInterface)
            (parent as? ViewGroup)?.removeView(this)
            // The view is removed from its parent and emptied before destroy is called.
            removeAllViews()
            destroy()
        }
    }

    override fun deleteAllData() {
        WebStorage.getInstance().deleteAllData()
        // Clears the global web storage and also clears localStorage in the page that is currently
        // loaded.
        executeScript("localStorage.clear();")
    }

    override fun saveState(bundle: Bundle?) {
        webView?.saveState(bundle)
    }

    override fun restoreState(bundle: Bundle?) {
        webView?.restoreState(bundle)
    }

    /**
     * Returns true only when there is a view with history and goBack was issued. It returns false
     * with no view or no history.
     */
    override fun back(): Boolean = webView?.run {
        canGoBack().takeIf { it }?.also { webView?.goBack() }
    } ?: false

    private fun setDebuggingEnabled(enable: Boolean) {
        // setWebContentsDebuggingEnabled needs KitKat or later and acts process-wide. It is called
        // only when takeOrGive returns true for this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && referenceCounter.takeOrGive(enable)) {
            try {
                WebView.setWebContentsDebuggingEnabled(enable)
            } catch (npe: Throwable) {
                // cannot enableDebugging WebView
            }
        }
    }

    class LocalisationInterface {
        /**
         * Returns the Applanga string for the given key, with "" as the default.
         */
        @JavascriptInterface
        fun getString(str: String): String = Applanga.getString(str, "")
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            Log.d(LOG_TAG, "Geo location requested - asking user")
            // With no view left, the request is denied at once without showing a prompt.
            val context = webView?.context ?: return callback.invoke(origin, false, false)
            // OK, Cancel and dismissing the dialog each answer the callback, so the request never
            // stays unanswered. The answer is never retained.
            AlertDialog.Builder(context)
                    .setMessage("$origin would like to use your location")
                    .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                    .setOnCancelListener { callback.invoke(origin, false, false) }
                    .show()
        }

        /**
         * Produces the form "LEVEL message (source:line)", with the message and source passed
         * through chatterProtected.
         */
        fun prettyPrint(consoleMessage: ConsoleMessage): String {
            return consoleMessage.messageLevel().toString() + " " +
                    chatterProtected(consoleMessage.message()) + " (" +
                    chatterProtected(consoleMessage.sourceId()) + ":" +
                    consoleMessage.lineNumber() + ")"
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val prettyPrint = prettyPrint(consoleMessage)
            // Returning true marks the message as handled after it is stored under the tag
            // "Chromium".
            Log.store(consoleMessage.messageLevel().name, "Chromium", prettyPrint)
            return true
        }
    }

    private inner class BrowserClient : WebViewClient() {

        /**
         * A non-null answer from callbacks.shouldOverrideUrl wins. The built-in rules apply only
         * when the callbacks are absent or return null.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = callbacks?.shouldOverrideUrl?.invoke(url) ?: when {
            // Opens the dialer with the number, reloads the page and consumes the navigation.
            url.startsWith("tel:") -> {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                webView?.context?.startActivity(intent)
                view.reload()
                true
            }
            url.matches("https?://.*".toRegex()) && run {
                // open unknown types and PDFs externally, otherwise let the webview load the url
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                when (mimeType) {
                    null -> {
                        view.context?.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }
                    "application/pdf" -> {
                        view.context?.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }
                    else -> false
                }
            } -> true
            // File URLs always load inside the view.
            url.startsWith("file://") -> false
            else -> super.shouldOverrideUrlLoading(view, url)
        }

        override fun onLoadResource(view: WebView?, urlStr: String?) {
            // urlFilter may rewrite the URL. A null result keeps the original.
            val url = urlFilter?.invoke(urlStr) ?: urlStr
            if (url != urlStr) {
                Log.v(LOG_TAG, "Requesting " + chatterProtected(urlStr) + "->" + chatterProtected(url))
            } else {
                Log.v(LOG_TAG, "Requesting " + chatterProtected(urlStr))
            }
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A null URL is reported as an empty string.
            callbacks?.finishedLoadingUrl?.invoke(url ?: "")
        }
    }

    companion object {
        private val LOG_TAG = WebViewBrowser::class.java.simpleName
        /**
         * Lives in the companion because the debugging switch is process-wide and shared by all
         * instances.
         */
        private val referenceCounter = ReferenceCounter()

        /**
         * Applies the patterns in order, each on the previous output, and a null input yields "".
         * For example, "name=Bob" becomes "***=Bob" through the n…e pattern, and "my-key" becomes
         * "***ey" through the separator pattern.
         */
        fun chatterProtected(text: String?): String {
            return listOf(
                    "AIza[\\w_-]+", // Google API key
                    "[A-Za-z0-9]+[-_][A-Za-z0-9]", // Keys and passwords with -_
                    "safeapp1", // Safe app identifier
                    "[nN][A-Za-z]+e", // Any value that is the n___e e.g. Name, nickName, name
                    "[A-Za-z0-9_-]{25,}" // Any 25 or more alphanumeric sequence or symbols
            ).fold(text ?: "") { message, regex ->
                regex.toRegex().replace(message, "***")
            }
        }
    }

}
