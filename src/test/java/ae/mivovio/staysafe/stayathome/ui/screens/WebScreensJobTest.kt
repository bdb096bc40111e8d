/*
 * Drives the hub's web screens through their JavaScript bridge. open navigates and idles, and
 * pageOf wraps a screen fragment's WebView in WebPage. shipped reads the page's file from the
 * assets to confirm it contains the bridge calls the test then makes, and pushes picks out the
 * recorded URLs that queue an event of one kind into the page. The first test follows an incident
 * from the journal to the responder screen and through its SLA countdown; the second scans a code
 * and uploads a file from the reporter.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.debugstuff.CountDownDeadlineAction
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.CountdownSnoozeDialogue
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.barcode.BarcodeScanner
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import android.widget.SeekBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The hub's web screens load their pages from the app's assets, and the pages' bridge calls are served. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedUrls::class])
class WebScreensJobTest {
    @get:Rule val app = AppRun()

    private fun open(hub: MainActivity, screen: ScreenNames): WebPage {
        hub.navigators.goToScreen(screen)
        app.idle(500)
        return pageOf(hub, screen)
    }

    private fun pageOf(hub: MainActivity, screen: ScreenNames) =
        WebPage(hub.supportFragmentManager.findFragmentByTag(screen.name)!!.requireView().findViewById<WebView>(R.id.fragmentWebView), app)

    /** The page's file, as the app ships it. */
    private fun shipped(hub: Activity, page: WebPage): String {
        val path = page.urls.page.substringBefore('?').removePrefix("file:///android_asset/")
        return hub.assets.open(path).bufferedReader().use { it.readText() }
    }

    /**
     * Events reach the page as loaded URLs that call RxQueue.queue with the event name as the
     * first argument, so matching that call's opening picks out one kind of event.
     */
    private fun pushes(page: WebPage, kind: String) = page.urls.loaded.filter { it.contains("RxQueue.queue(\"$kind\"") }

    @Test fun journalOpensIncidentsWhoseResponderScreenRunsTheSlaCountdown() {
        val hub = app.signIn()
        // The service the app's start asked for runs its setup, which starts the SLA countdown's handler.
        app.idle(2000)
        val journal = open(hub, ScreenNames.INCIDENTS)
        assertTrue(shipped(hub, journal).contains("RxQueue.on(\"RefreshJournal\""))
        // getUserDetails answers with the user as a JSON string in message, and that user's first
        // dispatched incident must be 501.
        val user = JSONObject(journal.call("NF", "getUserDetails").getString("message"))
        assertEquals(501L, user.getJSONArray("UserDispatchedIncidents").getJSONObject(0).getLong("IncidentId"))

        journal.call("NF", "switchToScreen", """["responder", 501]""")
        app.idle(500)
        var responder = pageOf(hub, ScreenNames.RESPONDER)
        assertTrue(responder.urls.page, responder.urls.page.startsWith("file:///android_asset/www/responder/main/html/index.html?"))
        assertTrue(responder.urls.page.contains("incidentId=501"))
        assertTrue(shipped(hub, responder).contains("getIncidentDataFromApi"))
        assertTrue(responder.call("NF", "getIncidentDataFromApi", """["501", true]""").getString("message").contains("Person fainted"))

        // An incident with an SLA: dispatching oneself and arriving on scene start its countdown, which the page shows.
        journal.call("NF", "switchToScreen", """["responder", 502]""")
        app.idle(500)
        pageOf(hub, ScreenNames.RESPONDER).call("NF", "reportEvent", """[{"name": "SelfDispatch", "value": {"IncidentID": 502}}]""")
        app.idle(2000)
        // The responder page is looked up again after the dispatch, so the later calls and pushes
        // are read from the WebView the responder screen shows now.
        responder = pageOf(hub, ScreenNames.RESPONDER)
        assertTrue(responder.call("NF", "setIncidentUserStatus", "[502, 120]").getBoolean("isSuccess"))
        app.idle(3000)
        val tick = pushes(responder, "CountdownSosTick").last()
        // The tick's JSON sits escaped inside the pushed script, hence the backslash before the
        // quote. The pattern accepts a Countdown from 500 to 600.
        assertTrue(tick, Regex("Countdown\\\\\":(5\\d\\d|600)").containsMatchIn(tick))

        // Tapping the SLA asks how long to extend it; five minutes more reach the countdown.
        responder.call("NF", "reportEvent", """[{"name": "SlaClicked", "value": {"IncidentID": 502}}]""")
        app.idle(500)
        val snooze = hub.supportFragmentManager.fragments.filterIsInstance<CountdownSnoozeDialogue>().single().requireView()
        snooze.findViewById<SeekBar>(R.id.countdown_snooze_seekbar).progress = 2
        snooze.findViewById<android.view.View>(R.id.countdown_snooze_ok).performClick()
        app.idle(3000)
        // After the extension, the last tick must show a Countdown from 800 to 999.
        assertTrue(Regex("Countdown\\\\\":(8|9)\\d\\d").containsMatchIn(pushes(responder, "CountdownSosTick").last()))

        // A minute before the deadline the WARNING alarm wakes the shell service, whose handler sounds the warning
        // (the debug menu's deadline action brings the deadline within that minute).
        val played = java.util.Collections.synchronizedList(mutableListOf<String>())
        // DataSource keeps its source in a private field, which is read by reflection so that each
        // media source the player is given can be recorded. Every source is reported as 500 ms
        // long with no preparation delay.
        val key = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { source -> played.add(key.get(source).toString()); ShadowMediaPlayer.MediaInfo(500, 0) }
        CountDownDeadlineAction()
        val alarms = shadowOf(hub.getSystemService(AlarmManager::class.java))
        // Exactly one scheduled alarm must carry the WARNING wake-up reason in its PendingIntent's
        // saved intent; firing it delivers that intent.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra(
            CountDownPanicHandler.COUNTDOWN_SOS_WAKE_UP_REASON) == CountDownPanicHandler.AlarmType.WARNING.name })
        app.idle(2000)
        // The warning must play the system's default notification sound.
        assertTrue(played.toString(), played.any { it.contains(Settings.System.DEFAULT_NOTIFICATION_URI.toString()) })

        // Done with the incident ends the countdown.
        responder.call("NF", "setIncidentUserStatus", "[502, 200]")
        app.idle(2500)
        // The final tick must carry IsActive false, escaped the same way as the countdown value.
        assertTrue(pushes(responder, "CountdownSosTick").last().contains("IsActive\\\":false"))
    }

    @Test fun reporterScansACodeAndUploadsAFile() {
        val hub = app.signIn()
        val reporter = open(hub, ScreenNames.REPORTER)
        assertTrue(shipped(hub, reporter).contains("scanBarcode"))
        // send returns before the scan ends, so finished is false; the answer arrives later
        // through reporter.answer().
        assertEquals(false, reporter.send("NF", "scanBarcode", """[{"supportQR": true, "supportBarcode": false}]""").getBoolean("finished"))
        app.idle(300)
        val scan = shadowOf(hub).nextStartedActivityForResult
        assertEquals(BarcodeScanner.SCAN_ACTION, scan.intent.action)
        // With only QR supported, the scan intent asks for QR_CODE alone.
        assertEquals("QR_CODE", scan.intent.getStringExtra(BarcodeScanner.SCAN_FORMATS))
        shadowOf(hub).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(BarcodeScanner.SCAN_RESULT, "ASSET-301"))
        assertEquals("ASSET-301", reporter.answer().getString("message"))
        assertEquals("Sorry, File API not implemented", reporter.call("file", "readAsText").getString("message"))

        val photo = File(hub.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val comm = JSONObject(reporter.call("NF", "getCommunicationParams").getString("message"))
        // The upload posts the 3-byte cache file to the ApiPath from getCommunicationParams plus
        // /Files/Upload, with the Authorization header taken from the same answer.
        val upload = reporter.call("FileTransfer", "upload", org.json.JSONArray(listOf(photo.path, comm.getString("ApiPath") + "/Files/Upload",
            "file", "", "POST", "image/jpeg", JSONObject(), false, JSONObject().put("Authorization", comm.getJSONObject("Header").getString("Authorization")))).toString())
        assertTrue(upload.toString(), upload.getBoolean("isSuccess"))
        assertTrue(upload.getString("message").contains("/files/uploads/"))
    }
}
