/*
 * Supplier that reads and returns PttModel.instance anew on every call.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel

object ModelProvider : () -> PttModel
{
    override fun invoke(): PttModel
            = PttModel.instance
}
