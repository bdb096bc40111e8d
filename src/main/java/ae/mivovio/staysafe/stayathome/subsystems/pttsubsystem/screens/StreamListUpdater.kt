/*
 * Passes each new PTT stream list unchanged to the stream change registrar of the PttModel from
 * getInstance().
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

object StreamListUpdater:(List<PttStream>)->Unit{
    override fun invoke(items: List<PttStream>) {
        PttModel.getInstance().streamChangeRegistrar().call(items)
    }
}
