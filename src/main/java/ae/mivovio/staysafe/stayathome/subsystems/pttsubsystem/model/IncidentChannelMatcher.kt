/*
 * Predicate that matches an incident descriptor whose channel id equals the message's channel id.
 * A null message or channel compares as null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor

import io.wellanor.wellanorSdk.WellaNorMessage

internal class IncidentChannelMatcher(
    private val message: WellaNorMessage?
) : (PttIncidentDescriptor) -> Boolean {
    override fun invoke(incidentDescriptor: PttIncidentDescriptor): Boolean =
        message?.channel?.id == incidentDescriptor.vlChannelId
}
