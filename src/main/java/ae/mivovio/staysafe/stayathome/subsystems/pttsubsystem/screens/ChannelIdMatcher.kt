/*
 * Predicate that matches a stream only when its vlChannelId equals the channel id given at
 * construction.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

class ChannelIdMatcher(private val channelId: String) : (PttStream) -> Boolean
{
    override fun invoke(stream: PttStream): Boolean
            = stream.vlChannelId == channelId
}
