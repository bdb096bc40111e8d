/*
 * Reacts to any PTT user event by rebuilding the channel list on the fragment, as a plain callback
 * taking event type, channel and user.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorUser

class ChannelEventHandler(private val channelsFragment: PttChannelsFragment):(PttModel.UserEventListener.Type,WellaNorChannel?,WellaNorUser?)->Unit{
    /**
     * All three arguments are ignored, so every event type, even with a null channel or user,
     * triggers the same full refresh.
     */
    override fun invoke(type: PttModel.UserEventListener.Type, channel: WellaNorChannel?, user: WellaNorUser?) {

        launchUI {
            channelsFragment.setupChannels(true)
        }
    }

}
