/*
 * Starts SOS on the existing panic model with the countdown source, returning null without one.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

internal object StartSosByUserAction : () -> Boolean? {
    override fun invoke(): Boolean? = PanicModel.instanceWithoutInit?.startSosByUser(PanicModel.countDownSource)
}
