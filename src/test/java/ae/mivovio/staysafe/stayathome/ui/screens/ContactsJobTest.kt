/*
 * Signs in, moves the hub to the CONTACTS screen and reads, through the LoadedUrls shadow, the
 * page its web view was told to load. It then requests that URL directly over HTTPS: once plainly
 * to read the listed contacts, and once posting the page's form to add one. It checks that the new
 * contact shows beside the existing one.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The SOS contacts screen shows the backend's page for the signed-in user, which lists and adds contacts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedUrls::class])
class ContactsJobTest {
    @get:Rule val app = AppRun()

    @Test fun showsAndAddsTheUsersSosContacts() {
        val hub = app.signIn()
        hub.navigators.goToScreen(ScreenNames.CONTACTS)
        app.idle(500)
        // The fragment is tagged with the screen's name; requireView throws if its view does not
        // exist yet, which is why the idle comes first.
        val web = hub.supportFragmentManager.findFragmentByTag(ScreenNames.CONTACTS.name)!!.requireView().findViewById<WebView>(R.id.fragmentWebView)
        // page is the first loaded URL that is not a "javascript:" script.
        val page = Shadow.extract<LoadedUrls>(web).page
        assertTrue(page, page.startsWith("https://localhost/sos/SOSContacts.aspx?at="))

        // What the web-view shows there, and what its form sends.
        fun fetch(form: String? = null) = (URL(page).openConnection() as HttpsURLConnection).run {
            // Setting doOutput makes HttpURLConnection send a POST carrying the form body; without
            // a form the request stays a GET.
            if (form != null) { doOutput = true; outputStream.use { it.write(form.toByteArray()) } }
            inputStream.bufferedReader().readText()
        }
        assertTrue(fetch().contains("Yael Levi +15550140"))
        // The form is URL-encoded: %2B is "+" and %40 is "@", which is why the answer on the next
        // line shows them decoded.
        val added = fetch("FirstName=Avi&LastName=Cohen&PhoneNumber1=%2B15550150&Email=avi%40example.org")
        assertTrue(added, added.contains("Yael Levi") && added.contains("Avi Cohen +15550150 avi@example.org"))
    }
}
