/*
 * Starts SOS on the existing panic model using startSosByUser's default argument; null without a
 * model.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

internal object StartSosDefaultAction : () -> Boolean? {
    override fun invoke(): Boolean? {
        return PanicModel.instanceWithoutInit?.startSosByUser()
    }
}
