/*
 * Unit-tests BarcodeScanner. formatsOf maps the asked-for BarcodeFormats to a format string. scan
 * suspends a coroutine after launching an activity for a result, and parse, fed the matching
 * request code, resumes it with the scanned text, or with null on cancel. Each test builds its own
 * activity and headless fragment for the scanner to launch from.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.barcode

import ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses.NFPluginParser.BarcodeFormats
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Runs on a plain Application rather than the app's own class.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BarcodeScannerTest {
    /**
     * One scanner per test instance, because parse must reach the same instance that scan
     * suspended on.
     */
    private val scanner = BarcodeScanner()

    private fun startScan(formats: BarcodeFormats?): Pair<FragmentActivity, Deferred<String?>> {
        // A fully set-up activity with a fragment committed synchronously, so the fragment is
        // attached before scan uses it.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { scanner.scan(fragment, formats) }
        return activity to result
    }

    @Test
    fun formatsFollowWhatIsAskedFor() {
        assertEquals("QR_CODE", BarcodeScanner.formatsOf(BarcodeFormats(supportQR = true, supportBarcode = false)))
        assertFalse(BarcodeScanner.formatsOf(BarcodeFormats(supportQR = false, supportBarcode = true)).contains("QR_CODE"))
        assertEquals("", BarcodeScanner.formatsOf(BarcodeFormats(supportQR = false, supportBarcode = false)))
    }

    @Test
    fun theScanResultResumesTheCaller() {
        val (activity, result) = startScan(null)
        // The activity's shadow records the startActivityForResult call without starting anything.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeScanner.SCAN_ACTION, asked.intent.action)

        // A result for another request code is ignored and leaves the deferred pending.
        scanner.parse(BarcodeScanner.SCAN_REQUEST_CODE + 1, Activity.RESULT_OK, Intent().putExtra(BarcodeScanner.SCAN_RESULT, "other"))
        assertFalse(result.isCompleted)
        scanner.parse(BarcodeScanner.SCAN_REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(BarcodeScanner.SCAN_RESULT, "4006381333931"))
        // getCompleted returns without waiting, because parse resumed the coroutine on this thread
        // through the Unconfined dispatcher.
        assertEquals("4006381333931", result.getCompleted())
    }

    @Test
    fun aCancelledScanOrNoFormatReadsNothing() {
        val (_, cancelled) = startScan(BarcodeFormats())
        // A RESULT_CANCELED with no data completes the scan with null.
        scanner.parse(BarcodeScanner.SCAN_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.getCompleted())

        val (_, none) = startScan(BarcodeFormats(supportQR = false, supportBarcode = false))
        // With neither format asked for, the deferred has already completed with null without any
        // parse call; getCompleted would throw otherwise.
        assertNull(none.getCompleted())
    }
}
