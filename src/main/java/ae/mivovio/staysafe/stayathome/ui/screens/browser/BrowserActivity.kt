/*
 * Shows a web page whose URL and back-button behaviour arrive as extras on the launching intent.
 * start writes them through withBrowserParams, and onCreate reads them back with
 * BrowserParams.parseBundle. onCreate then builds the browser wrapper over the layout's WebView,
 * hands it urlBlocker plus a callback that hides the progress bar, shows the bar and loads the
 * URL. The browser is cleaned up in onDestroy.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.browser

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.BrowserFactory
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.applanga.android.Applanga

/**
 * Returns the same intent, so it can sit inside a builder chain as it does in start.
 */
fun Intent.withBrowserParams(browserParams: BrowserParams) = apply {
    browserParams.addToIntent(this)
}

class BrowserActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context, browserParams: BrowserParams) {
            context.startActivity(
                Intent(context, BrowserActivity::class.java)
                    .withBrowserParams(browserParams)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private lateinit var arguments: BrowserParams
    private lateinit var browser: BrowserWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.browser_activity_layout)

        arguments = BrowserParams.parseBundle(intent?.extras)

        browser = BrowserFactory.createBrowser(this, findViewById<WebView>(R.id.webActivityContent))
        // The second argument turns the progress bar off when the wrapper calls it.
        browser.callbacks = BrowserWrapper.Callbacks(::urlBlocker) { busy(false) }

        busy(true)
        browser.loadUrl(arguments.uri)
    }

    override fun onBackPressed() {
        if (arguments.allowBackStack) {
            super.onBackPressed()
        } else {
            // With the back stack disallowed, back closes this screen outright.
            finish()
        }
    }

    /**
     * Decide if the URL can be open in this activity or not.
     *
     *  - true for tel and file URLs, which are blocked.
     *  - false for http and https URLs.
     *  - null for any other scheme.
     */
    private fun urlBlocker(uriStr: String): Boolean? =
        try {
            val uri = Uri.parse(uriStr)
            when (uri.scheme) {
                "tel" -> {
                    true
                }
                "file" -> {
                    true
                }
                "http", "https" -> {
                    false
                }
                else -> {
                    null
                }
            }
        } catch (ex: Exception) {
            // A string that fails to parse gets false, the same answer as http or https.
            false
        }

    override fun onDestroy() {
        super.onDestroy()

        // Relies on onCreate having set browser, since it is lateinit.
        browser.cleanup()
    }

    fun busy(busy: Boolean) {
        findViewById<ProgressBar>(R.id.webActivityProgress).visibility =
            if (busy) View.VISIBLE else View.GONE

        findViewById<ProgressBar>(R.id.webActivityProgress).isIndeterminate = busy
    }

    override fun attachBaseContext(base: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(base?.let { Applanga.wrap(it) })
    }
}
