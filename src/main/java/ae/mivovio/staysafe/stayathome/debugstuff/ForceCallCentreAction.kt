/*
 * Calls forceCallCentre with two nulls on the existing panic model, if any.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel

internal object ForceCallCentreAction : () -> Unit {
    override fun invoke() {
        PanicModel.instanceWithoutInit?.forceCallCentre(null, null)
    }
}
