/*
 * Forces the panic model's call centre to 911, then starts SOS with the countdown source; returns
 * null when no model instance exists.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

internal object ForceCall911Action : () -> PanicModel? {
    override fun invoke(): PanicModel? =
            PanicModel.instanceWithoutInit?.apply {
                forceCallCentre("Forced 911", "911")
                startSosByUser(PanicModel.countDownSource)
            }
}
