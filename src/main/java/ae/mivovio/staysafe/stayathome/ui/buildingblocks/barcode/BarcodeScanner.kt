package ae.mivovio.staysafe.stayathome.ui.buildingblocks.barcode

import ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses.NFPluginParser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

import androidx.fragment.app.Fragment

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Reads a QR code or barcode with a scanner app, through the ZXing scan intent, and hands the text
 * read back to the suspended caller. The hosting fragment passes its activity results to [parse].
 */
class BarcodeScanner {
    private var pending: Continuation<String?>? = null

    /**
     * Returns the text read, or null when nothing was read (cancelled, no scanner app, or no
     * format asked for).
     */
    internal suspend fun scan(fragment: Fragment, formats: NFPluginParser.BarcodeFormats?): String? {
        val formatList = formatsOf(formats ?: NFPluginParser.BarcodeFormats())
        if (formatList.isEmpty()) return null
        // A scan still waiting for its result is ended with nothing read
        pending?.resume(null)
        pending = null
        val intent = Intent(SCAN_ACTION).putExtra(SCAN_FORMATS, formatList)
        return suspendCoroutine { cont ->
            pending = cont
            try {
                fragment.startActivityForResult(intent, SCAN_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                pending = null
                cont.resume(null)
            }
        }
    }

    fun parse(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SCAN_REQUEST_CODE) return
        val cont = pending ?: return
        pending = null
        cont.resume(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(SCAN_RESULT) else null)
    }

    companion object {
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_FORMATS = "SCAN_FORMATS"
        const val SCAN_RESULT = "SCAN_RESULT"
        const val SCAN_REQUEST_CODE = 0xbc0d

        private const val QR_FORMATS = "QR_CODE"
        private const val BARCODE_FORMATS = "UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93,CODE_128,ITF,CODABAR"

        /** The scanner's format list for the formats asked for; empty when none is. */
        internal fun formatsOf(formats: NFPluginParser.BarcodeFormats): String =
            listOfNotNull(
                QR_FORMATS.takeIf { formats.supportQR },
                BARCODE_FORMATS.takeIf { formats.supportBarcode }
            ).joinToString(",")
    }
}
