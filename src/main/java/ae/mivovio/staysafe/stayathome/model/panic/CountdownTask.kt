/*
 * A timer task that, when its timer fires, asks the model to start an SOS on the UI side through
 * launchUI.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import java.util.TimerTask

private class CountdownTask internal constructor(
        private val model: PanicModel) : TimerTask() {
    override fun run() {
        launchUI { model.startSosByUser() }
    }
}
