/*
 * Shared stateless stream-list callback that accepts any list, including an empty one, and
 * discards it.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

object IgnoreStreamsCallback : (List<PttStream>) -> Unit
{
    override fun invoke(streams: List<PttStream>)
    {
        // Do nothing - a dummy.
    }
}
