/*
 * Each invocation returns whatever PttModel.getInstance gives back.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel

internal object PttModelProvider : () -> PttModel {
    override fun invoke(): PttModel = PttModel.getInstance()
}
