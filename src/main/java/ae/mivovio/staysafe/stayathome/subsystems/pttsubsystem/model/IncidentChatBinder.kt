/*
 * Copies channel details onto a stream. Name and avatar take the channel's values as fallbacks
 * through orIfNullOrEmpty, the timestamp can only move forward, and the channel itself is stored.
 * A null stream is skipped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty

import io.wellanor.wellanorSdk.WellaNorChannel

/**
 * Binds together channel info from [WellaNorChannel] and properties of an [PttStream].
 */
internal object IncidentChatBinder : Function2<PttStream?, WellaNorChannel?, Unit> {
    override fun invoke(incidentChat: PttStream?, wellaNorChannel: WellaNorChannel?) {
        incidentChat?.also {
            // The stream's own name, or "" when null, is the receiver. The fallback is the channel
            // name, or "---" when there is no channel.
            it.name = (it.name ?: "").orIfNullOrEmpty(wellaNorChannel?.name ?: "---")
            // Takes the later of the stored time and the channel's updatedAt in milliseconds. An
            // older channel update leaves the stored timestamp unchanged.
            it.modifiedTimeStamp = Math.max(it.modifiedTimeStamp, DateHelpers.iso2msec( wellaNorChannel?.updatedAt))
            it.avatarUrl = (it.avatarUrl ?: "").orIfNullOrEmpty(wellaNorChannel?.imageUrl ?: "")
            it.channelDesc = wellaNorChannel
        }
    }
}
