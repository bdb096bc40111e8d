/*
 * Given a list of streams, passes each one that is a PttIncidentDescriptor to the cache's
 * updateDescriptor in list order, and ignores all other streams.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

internal class IncidentDescriptorUpdater(private val cache: PttIncidentCache) : (List<PttStream>) -> Unit
{
    override fun invoke
    (
        streams : List<PttStream>
    )
    {
        streams.filterIsInstance<PttIncidentDescriptor>().forEach { cache.updateDescriptor(it) }
    }
}
