/*
 * Function object that passes one recording failure, with its exception and message, to a recorder
 * listener's onRecordingFailed; given a null listener it does nothing and returns Unit.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener

private class RecordingFailedCallback(
    private val exception: WellaNorRecorderException,
    private val message: WellaNorMessage
) : (WellaNorRecorderEventListener?) -> Unit {
    override fun invoke(it: WellaNorRecorderEventListener?) = it?.onRecordingFailed(exception, message) ?: Unit
}
