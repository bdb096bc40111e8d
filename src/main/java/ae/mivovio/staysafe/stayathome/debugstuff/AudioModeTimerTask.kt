/*
 * TimerTask that logs the AudioManager's current mode as a raw number under the DebugMenu tag on
 * every run.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.media.AudioManager

import java.util.TimerTask

class AudioModeTimerTask(private val am: AudioManager) : TimerTask() {

    override fun run() {
        Log.d("DebugMenu", "audioMode ${am.mode}")
    }
}
