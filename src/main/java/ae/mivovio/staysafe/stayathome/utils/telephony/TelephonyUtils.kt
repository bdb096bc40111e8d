package ae.mivovio.staysafe.stayathome.utils.telephony

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat

object TelephonyUtils {
    /**
     * @param grossPhoneNumber a string representing a phone number, possibly padded with blanks
     *
     *
     * Checks the CALL permission and starts a dialer with a number.
     *
     * @return true if the number is not blank, false if it is missing, blank or an error occurs.
     */
    fun dial(context: Context, grossPhoneNumber: String?): Boolean {
        try {
            if (grossPhoneNumber != null) {
                // Trims every character up to and including space, so tabs and newlines go too; a
                // number of only such characters returns false.
                val numberTrimmed = grossPhoneNumber.trim { it <= ' ' }
                if (!numberTrimmed.isEmpty()) {
                    val callIntent = Intent(Intent.ACTION_CALL)
                        .putExtra(Intent.EXTRA_PHONE_NUMBER, numberTrimmed)
                    val uri = Uri.parse("tel:$numberTrimmed")

                    if (uri != null) {
                        Log.v("Telephony", "Dialing $uri")
                    }

                    callIntent.data = uri
                    // NEW_TASK lets a non-Activity context start the call screen.
                    callIntent.flags =
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_NEW_TASK

                    // Without CALL_PHONE nothing is started, yet a non-blank number still returns
                    // true.
                    if (ActivityCompat.checkSelfPermission(
                            context, Manifest.permission.CALL_PHONE
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // The activity is started on the main thread, so dial may be called from
                        // any thread.
                        JobManager.runMain { context.startActivity(callIntent) }
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
        return false
    }
}
