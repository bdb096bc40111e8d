/*
 * Checks, in one signed-in run, that the strings cache gives the same text as the app's own
 * resources for the same id. It also checks that the analytics tracker logs screen hits under the
 * GAv4 tag until killTracker is called. Hits are counted from the shadow log, so each check
 * compares a running total taken after the step before it.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.model.analytics.GoogleAnalytics
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The strings cache that the app fills when localisation finishes, and the analytics tracker with its opt-out. */
@RunWith(RobolectricTestRunner::class)
class LocalisationJobTest {
    @get:Rule val app = AppRun()

    /**
     * Counts every GAv4 log line holding "Screen~" plus the name. The count covers the whole run,
     * so a later check is against the total so far.
     */
    private fun hits(screen: String) = ShadowLog.getLogsForTag("GAv4").count { it.msg.contains("Screen~$screen") }

    @Test fun stringsCacheAndTrackerWithItsOptOut() {
        val hub = app.signIn()
        assertEquals(hub.getString(R.string.logout), AppLangaCache.str(R.string.logout))
        assertTrue(hits("MainActivity") > 0)
        GoogleAnalytics.reportScreen(hub, "Hub")
        assertEquals(1, hits("Hub"))
        GoogleAnalytics.killTracker(hub)
        GoogleAnalytics.reportScreen(hub, "Hub")
        // Still 1, because the second Hub report after killTracker adds no log line.
        assertEquals(1, hits("Hub"))
    }
}
