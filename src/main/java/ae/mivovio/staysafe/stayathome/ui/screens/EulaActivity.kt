/*
 * Shows the EULA web page and records whether the user accepts it. onCreate builds the page URL
 * from the configuration and the current language and loads it through a BrowserWrapper. While a
 * page loads, the buttons stay disabled. Accepting stores true and opens the hub activity,
 * forwarding the launch parameters this activity received. Declining stores false, shuts the
 * system down and returns to the login screen.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.logcat.LogCatCollector

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.applanga.android.Applanga

class EulaActivity : AppCompatActivity() {
    private var browserWrapper: BrowserWrapper? = null
    private lateinit var eulaURL: String
    /**
     * Launch parameters from the incoming intent, handed on unchanged to the hub activity on
     * accept.
     */
    private var auxBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)

        auxBundle = ScreenFactory.getLaunchParams(intent)

        val webView = findViewById<WebView>(R.id.eulaWebView)
        browserWrapper = BrowserFactory.createBrowser(this, webView)

        val progressBar = findViewById<ProgressBar>(R.id.disclaimer_progressBar)
        val btnAgree = findViewById<Button>(R.id.eulaAccept)
        val btnDecline = findViewById<Button>(R.id.eulaReject)

        webView.webViewClient = object : WebViewClient() {
            // Keeps every link navigation inside this WebView rather than an external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }

            // Both buttons are disabled while any page loads and enabled again only once it
            // finishes, so a choice cannot be made before the text has loaded.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                btnAgree.isEnabled = false
                btnDecline.isEnabled = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.INVISIBLE
                btnAgree.isEnabled = true
                btnDecline.isEnabled = true
            }

            // Refuse to load pages with certificate errors
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                handler?.cancel()
            }
        }

        val configuration = ConfigurationStore.getInstance()

        // The format arguments go in the order server authority, organisation id, language
        // culture.
        eulaURL = String.format(
            CommonConsts.CommonUrls.DISCLAIMER_URL,
            configuration.getServerAuthority(),
            configuration.orgId,
            Localisation.languageCulture
        )

        browserWrapper?.loadUrl(eulaURL)
    }

    override fun onDestroy() {
        super.onDestroy()

        browserWrapper?.cleanup()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = Applanga.getMenuInflater(Applanga.getMenuInflater(this, menuInflater))
        inflater.inflate(R.menu.menu_eula, menu)
        Applanga.localizeMenu(inflater, R.menu.menu_eula, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_send_log -> LogCatCollector.sendLog(this)
        }

        // The log action is handled and the item still falls through to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    fun onAccept(view: View) {
        // The key "UserAcceptedEula" must match the one written in onDecline and any code that
        // reads it.
        Prefs.write(this, "UserAcceptedEula", true)

        val intent = ScreenFactory.goToHubActivityIntent(this)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        startActivity(ScreenFactory.addLaunchParamsExtra(intent, auxBundle))

        finish()
    }

    fun onDecline(view: View) {
        Prefs.write(this, "UserAcceptedEula", false)

        // The shutdown runs before navigating to login; finish then removes this screen.
        LifeCycleShell.getInstance().shutdownSystem(this, false, "EULA denied")

        Navigators.switchToLoginScreen(this)

        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Applanga localise the resources this activity loads.
        super.attachBaseContext(Applanga.wrap(newBase))
    }
}
