/*
 * Signs in, waits for the side menu's tutorial entry to appear, opens it, and checks the URL that
 * the instructions page's WebView loaded before dismissing the page.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The side menu opens the org's SOS instructions page (org config 219) for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class SosInstructionsJobTest {
    @get:Rule val app = AppRun()

    @Test fun sideMenuOpensTheInstructionsPageAndDismissLeavesIt() {
        val hub = app.signIn()
        // The drawer is rebuilt when the org's configuration arrives.
        repeat(100) { if (hub.findViewById<View>(R.id.sideMenuBottomPartTutorial).visibility != View.VISIBLE) app.idle(100) }
        val entry = hub.findViewById<View>(R.id.sideMenuBottomPartTutorial)
        assertEquals(View.VISIBLE, entry.visibility)
        entry.performClick()
        app.idle(500)

        val screen = hub.supportFragmentManager.findFragmentByTag("SOS_INSTRUCTION_SCREEN")!!
        // The shadow WebView records the last URL passed to it. The URL is parsed so that host,
        // path and query can be checked separately; userId 101 is the signed-in user's id.
        val url = Uri.parse(shadowOf(screen.requireView().findViewById<WebView>(R.id.sosInstructionWebView)).lastLoadedUrl)
        assertEquals("localhost", url.host)
        assertEquals("/cms/sos-instructions", url.path)
        assertEquals("menu", url.getQueryParameter("triggeredBy"))
        assertEquals("101", url.getQueryParameter("userId"))

        // Dismissing the page removes the fragment, so its tag is no longer found.
        screen.requireView().findViewById<View>(R.id.sosInstructionDismissButton).performClick()
        app.idle(500)
        assertNull(hub.supportFragmentManager.findFragmentByTag("SOS_INSTRUCTION_SCREEN"))
    }
}
