/*
 * Tells the user that a message playback failed with a long Toast, and keeps the exception's
 * details in the verbose log.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import android.util.Log
import android.widget.Toast
import io.wellanor.wellanorSdk.exceptions.WellaNorException

/** Toast shown when the player listener reports a failed message playback. */
internal fun PttChannelMessagesFragment.showMessagePlaybackFailed(wellaNorException: WellaNorException) {
    // The user sees only the generic cannotPlayThisMessage text.
    Toast.makeText(context, getStr(R.string.cannotPlayThisMessage), Toast.LENGTH_LONG).show()
    // The exception's string form goes only to the log.
    Log.v("PttMsgFrag", "Cannot play message because " + wellaNorException)
}
