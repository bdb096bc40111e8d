/*
 * Reacts to every push-to-talk user event by refreshing the members count bar for the recording's
 * incident. The event type, channel and user are never read, so each event type leads to the same
 * refresh.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

internal class PanicPttChannelListener(
    private val outer: PanicPttRecording,
) : (
        PttModel.UserEventListener.Type,
        io.wellanor.wellanorSdk.WellaNorChannel?,
        io.wellanor.wellanorSdk.WellaNorUser?,
    ) -> Unit {
    override fun invoke(
        type: PttModel.UserEventListener.Type,
        channel: io.wellanor.wellanorSdk.WellaNorChannel?,
        user: io.wellanor.wellanorSdk.WellaNorUser?,
    ) {
        launchUI { outer.outer.outer.setupMembersCountBar(outer.incidentId) }
    }
}
