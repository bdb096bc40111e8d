/*
 * When the panic fragment's activity is still active, this switches its display to remotely
 * cancelling and opens the remotely cancelled dialogue, unless an SOS abort is in progress.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

internal class IdleStateCheck(
    private val change: PanicStateFragment.OnPanicStateChange
) : () -> Unit {
    override fun invoke() {
        val currActivity = change.fragment.activity
        if (!change.fragment.activityIsActive()) {
            return
        }
        val panicModel = PanicModel.getInstance(currActivity)
        // A missing model counts as no abort in progress.
        val notCancel = panicModel == null || !panicModel.isInSosAbortingProcess
        if (notCancel) {
            change.fragment.displayState = PanicStateFragment.LifeCycleState.REMOTELY_CANCELLING
            change.fragment.startRemotelyCancelledDialogue()
        }
    }
}
