/*
 * Dialog item listener that sets the AudioManager mode to v[i] for the clicked index i.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface
import android.media.AudioManager

internal class SetAudioModeClickListener(private val audioManager: AudioManager, private val v: Array<Int>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        audioManager.mode = v[i]
    }
}
