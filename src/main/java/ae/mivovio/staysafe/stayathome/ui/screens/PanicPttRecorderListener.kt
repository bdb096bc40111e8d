/*
 * Listens to recorder events for the panic push-to-talk recording and flashes a push-to-talk error
 * on the screen when recording fails.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener

class PanicPttRecorderListener(
    private val outer: PanicPttRecording,
) : WellaNorRecorderEventListener {
    /**
     * General recorder events produce no action here.
     */
    override fun onRecorderEvent(
        recorderEvent: WellaNorRecorderEvent?,
        message: WellaNorMessage?,
    ) { }

    override fun onRecordingFailed(
        exception: WellaNorRecorderException?,
        message: WellaNorMessage?,
    ) {
        // The exception and message are not inspected, so every recording failure triggers the
        // same flash through launchUI.
        launchUI { outer.outer.outer.flashPttError() }
    }

    override fun onUploadFailed(
        exception: WellaNorRecorderException?,
        message: WellaNorMessage?,
    ) { }
}
