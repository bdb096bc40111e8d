/*
 * Opens the browser screen from the hub and checks its WebView and progress bar. The test calls
 * the WebView client's callbacks itself, because the shadow WebView only records what it is asked
 * to load.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.browser

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The browser screen opens a page, shows progress until it is loaded, and keeps tel: and file: links out. */
@RunWith(RobolectricTestRunner::class)
class BrowserJobTest {
    @get:Rule val app = AppRun()

    @Test fun opensThePageAndBlocksPhoneLinks() {
        val hub = app.signIn()
        val page = "https://localhost/files/cms.png"
        BrowserActivity.start(hub, BrowserParams(page, false))
        val browser = app.open(app.nextStarted(hub)!!) as BrowserActivity
        val web = browser.findViewById<WebView>(R.id.webActivityContent)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.webActivityProgress).visibility)
        val client = shadowOf(web).webViewClient
        // Calling onPageFinished by hand plays the page finishing, which must hide the progress
        // bar.
        client.onPageFinished(web, page)
        assertEquals(View.GONE, browser.findViewById<View>(R.id.webActivityProgress).visibility)
        // shouldOverrideUrlLoading returning true means the WebView does not load the tel: link
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"))
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }
}
