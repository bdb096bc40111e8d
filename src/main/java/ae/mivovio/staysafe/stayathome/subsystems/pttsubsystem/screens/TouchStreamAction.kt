/*
 * Shared stateless action that calls touch on each stream it is handed.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

object TouchStreamAction : (PttStream) -> Unit
{
    override fun invoke(stream: PttStream)
    {
        stream.touch()
    }
}
