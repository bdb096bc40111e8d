/*
 * Reacts to PttModel message events for a PttChannelsFragment. A posted message resets the
 * description time of its channel to now. Every event then takes one UI pass that touches the
 * adapter rows for the event's channel, rebuilds the speaker set and asks the fragment to refresh.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import io.wellanor.wellanorSdk.WellaNorMessage

class PttChannelsMessageListener(private val fragment: PttChannelsFragment) :
    PttModel.BaseMessageEvent() {
    override fun onMessagePosted(message: WellaNorMessage) {
        super.onMessagePosted(message)
        // Runs the base handling first, then updates the fragment for the posted message's
        // channel.
        fragment.findDescAndSetTimeToNow(message?.channelId)
    }

    override fun onAnyEvent(wellaNorMessage: WellaNorMessage?) {
        launchUI {
            // Only rows whose vlChannelId equals the event's channelId are touched. For example,
            // an event on channel "a" leaves rows of channel "b" alone. The speaker set is rebuilt
            // after the touches, and requestUpdate comes last so the refresh sees both changes.
            fragment.holder?.adapter?.bulkAction({ it.vlChannelId == wellaNorMessage?.channelId }) {
                it.touch()
            }
            fragment.holder?.adapter?.rebuildSpeakerSet()
            fragment.requestUpdate()
        }
    }
}
