/*
 * Runnable that plays the given URI as a tone through AlertController, doing nothing without an
 * instance.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController

import android.net.Uri

class PlaySoundRunnable(private val uri: Uri): Runnable{

    override fun run() {
        AlertController.getInstance()?.playTone(uri)
    }

}
