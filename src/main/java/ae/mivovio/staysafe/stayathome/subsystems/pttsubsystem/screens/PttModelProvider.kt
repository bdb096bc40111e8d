/*
 * Exposes PttModel.getInstance() as a () -> PttModel value, so the model can be passed wherever
 * such a function is expected.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel

object PttModelProvider : Function0<PttModel> {
    override fun invoke() = PttModel.getInstance()
}
