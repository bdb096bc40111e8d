package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import android.content.Context

import com.opentok.android.BaseAudioDevice

/**
 * The audio device the video session publishes from. VideoDriver.enableAudio stops its capturer
 * while push-to-talk has the microphone and starts it again afterwards; the session's stream
 * carries sound only while it is capturing.
 */
@Suppress("UNUSED_PARAMETER")
class CustomAudioDevice(context: Context) : BaseAudioDevice() {
    @Volatile
    var isCapturing = false
        private set

    @Synchronized
    override fun startCapturer(): Boolean {
        isCapturing = true
        return true
    }

    @Synchronized
    override fun stopCapturer(): Boolean {
        isCapturing = false
        return true
    }
}
