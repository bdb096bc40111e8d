package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

/**
 * a dummy sequence that only logs the current state
 */
class VideoDummySequence : VideoSequence() {
    override fun execute(): Boolean {
        // Never changes the state and always reports success.
        Log.d(javaClass.simpleName, "Dummy sequence called for " + videoSystemState.name)
        return true
    }
}
