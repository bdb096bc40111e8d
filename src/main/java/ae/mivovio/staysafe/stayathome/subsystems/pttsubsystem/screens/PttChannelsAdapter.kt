/*
 * Renders each PTT stream (a channel, chat or incident) as one list row, with icons, labels and
 * background taken from the shared PttModel. getView creates an ImageCache when none is set and
 * attaches a view Holder. It then picks a refresh method by the stream's concrete type, and each
 * of those starts with handleCommonViewProperties for the name, the mute buttons, the mic state,
 * the avatar and the highlight. The mic icon reads speakingSet, so rebuildSpeakerSet has to run
 * before a redraw for the speaking state to show. preProcess orders the items before rows are
 * built.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.views.ViewUtils

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.applanga.android.Applanga

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PttChannelsAdapter<T: PttStream>: ArrayBackedAdapter<T>() {
    /**
     * Called with a row's position after that row is drawn, when its item's isValid() is false.
     * The default does nothing.
     */
    var onInvalidIndex: (Int) -> Unit = {}
    var model: PttModel? = null
    var imageCache: ImageCache? = null
    /**
     * Holds the channel ids of messages the model is playing now. Only rebuildSpeakerSet fills it,
     * and only updateMic reads it.
     */
    private val speakingSet = HashSet<String>()

    /**
     * Replaces the whole set. With no model the set ends up empty, so every mic shows the idle
     * icon.
     */
    fun rebuildSpeakerSet() {
        speakingSet.clear()
        speakingSet.addAll(model?.currentlyPlayedMessages()?.map { it.channelId }?: emptyList())
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The context comes from parent, so a null parent throws.
        val context = parent?.context ?: throw NullPointerException()
        // Built on the first getView when none was assigned, with 262144 passed to its
        // constructor. Later rows reuse it.
        imageCache = imageCache ?: ImageCache(context, 262144)
        val view = convertView ?: View.inflate(context, R.layout.ptt_one_channel_line, null)
        // A recycled row keeps its Holder, so findViewById runs once per inflated view.
        view.tag = (view.tag as Holder?) ?: Holder(view)
        // Other PttStream subtypes get no refresh here, so a recycled row keeps what it showed
        // before.
        when (val pttStream = getItem(position)) {
            is PttChannelDescriptor -> refreshChannelView(view, pttStream)
            is PttChatDescriptor -> refreshChatView(view, pttStream)
            is PttIncidentDescriptor -> refreshIncidentView(view, pttStream)
        }
        val channel = getItem(position)
        if (!channel.isValid()) onInvalidIndex(position)
        return view
    }

    /**
     * Shows the off icon only when the mute entry for getMuteId has voice true. A missing model,
     * mutes object or entry gives the speaking icon.
     */
    private fun updateSpeaker(item: PttStream, speaker: ImageView) {
        speaker.setImageResource(
                if (model?.mutes?.get(getMuteId(item))?.voice == true)
                    R.drawable.ic_speaker_off_grey_24dp
                else R.drawable.ic_speaker_speaking_grey_24dp)
        // Master mute disables the button and dims it to 0.8 alpha, but the icon still shows the
        // stream's own state.
        val masterMuteOn = model?.mutes?.masterMute == true
        speaker.isEnabled = !masterMuteOn
        speaker.alpha = if (masterMuteOn) 0.8f else 1.0f
    }

    private fun updateBell(item: PttStream, bell: ImageView) {
        // The outline bell means notifications are muted. Master mute disables and dims it as it
        // does the speaker.
        bell.setImageResource(if (model?.mutes?.get(getMuteId(item))?.notifications == true) R.drawable.ic_brownish_bell_outline_24dp else R.drawable.ic_tealish_bell_24dp)
        val masterMuteOn = model?.mutes?.masterMute == true
        bell.isEnabled = !masterMuteOn
        bell.alpha = if (masterMuteOn) 0.8f else 1.0f
    }

    /**
     * Uses the vlChannelId, or the placeholder from the model's mutePlaceHolderApi when that id is
     * null. The result can still be null.
     */
    private fun getMuteId(item: PttStream) = item.vlChannelId?: model?.mutePlaceHolderApi?.placeholderForPttStreamChannel(item)



    private fun updateMic(item: PttStream, mic: ImageView) {
        // The lookup here uses vlChannelId alone, so a mute stored under a placeholder id does not
        // change the mic.
        val voiceMuted = model?.mutes?.get(item.vlChannelId)?.voice ?: false
        // A stream with no vlChannelId never counts as speaking.
        val isSpeaking = item.vlChannelId?.let { speakingSet.contains(it) }?: false
        // Example: voice muted while speaking gives the disabled red mic, unmuted while speaking
        // gives the active one, and not speaking gives the plain mic whatever the mute state.
        mic.setImageResource(
                when {
                    !voiceMuted && isSpeaking -> R.drawable.ic_mic_active_red_24dp
                    voiceMuted && isSpeaking -> R.drawable.ic_mic_disabled_red
                    else -> R.drawable.ic_mic_none_24dp
                })
    }

    private fun refreshChannelView(view: View, channel: PttChannelDescriptor) {
        val holder = handleCommonViewProperties(view, channel)
        holder.count.visibility = View.GONE
        holder.date.visibility = View.GONE
        holder.secondaryLine.visibility = View.GONE
        // The literal text "null" counts as no avatar. Otherwise the image requested through
        // imageCache stays.
        if (channel.avatarUrl.isNullOrBlank() || channel.avatarUrl == "null")
            holder.avatar.setImageResource(R.drawable.ic_people_grey_24dp)
    }

    private fun refreshChatView(view: View, channel: PttChatDescriptor) {
        val holder = handleCommonViewProperties(view, channel)
        holder.count.visibility = View.VISIBLE
        holder.date.visibility = if (channel.modifiedTimeStamp > 0) View.VISIBLE else View.GONE
        holder.secondaryLine.visibility = View.GONE
        Applanga.setText(holder.count, channel.groupMembers.size.toString())
        val timeSince = TimeCalc.msSince(channel.modifiedTimeStamp)
        // Example: 2 hours ago gives 7,200,000 ms, which is under 86,400,000, so HH:mm. 30 hours
        // ago, or a timestamp in the future (negative), gives dd/MM/yy.
        val pattern = if (0 > timeSince || 24*60*60*1000 < timeSince ) "dd/MM/yy" else "HH:mm"
        Applanga.setText(holder.date, SimpleDateFormat(pattern, Locale.getDefault()).format(Date(channel.modifiedTimeStamp)).toString())
        if (channel.avatarUrl.isNullOrBlank() || channel.avatarUrl == "null")
            holder.avatar.setImageResource(R.drawable.ic_chat_icon_tealish)
    }

    private fun refreshIncidentView(view: View, incident: PttIncidentDescriptor) {
        val holder = handleCommonViewProperties(view, incident)
        holder.count.visibility = View.VISIBLE
        holder.date.visibility = if (incident.modifiedTimeStamp > 0) View.VISIBLE else View.GONE
        // The secondary line carries the location and is hidden when it is empty.
        holder.secondaryLine.visibility = if (incident.locationDisplayName.isNotEmpty()) View.VISIBLE else View.GONE
        Applanga.setText(holder.count, incident.pttGroupMembersCount.toString())

        val timeSince = TimeCalc.msSince(incident.modifiedTimeStamp)
        val pattern = if (0 > timeSince || 24*60*60*1000 < timeSince ) "dd/MM/yy" else "HH:mm"
        Applanga.setText(holder.date, SimpleDateFormat(pattern, Locale.getDefault()).format(Date(incident.modifiedTimeStamp)).toString())
        if (incident.avatarUrl.isNullOrBlank() || incident.avatarUrl == "null")
            holder.avatar.setImageResource(R.drawable.ic_ptt_incident_tab_tealish)
        Applanga.setText(holder.secondaryLine, incident.locationDisplayName)
    }

    private fun handleCommonViewProperties(view: View, channel: PttStream): Holder {
        val holder = view.tag as Holder
        // Incident names get their incidentId in front, for example "42 - Fire".
        Applanga.setText(holder.name, (if (channel is PttIncidentDescriptor) "${channel.incidentId} - ${channel.name}" else channel.name))

        with (holder) {

            with (speaker) {
                // Listeners are set again on every bind, so a recycled row acts on the stream it
                // shows now.
                setOnClickListener {
                    // If no mute id can be found, the click returns before toggling or redrawing.
                    model?.mutes?.toggleVoice(channel.vlChannelId?: model?.mutePlaceHolderApi?.placeholderForPttStreamChannel(channel)?: return@setOnClickListener)
                    updateSpeaker(channel, this)
                }
            }

            with (bell) {
                setOnClickListener {
                    model?.mutes?.toggleNotifications(channel.vlChannelId?:model?.mutePlaceHolderApi?.placeholderForPttStreamChannel(channel)?: return@setOnClickListener)
                    updateBell(channel, this)
                }
            }
            // Draws the current mute state now. The click listeners later redraw only the icon
            // that was clicked.
            updateBell(channel, holder.bell)
            updateSpeaker(channel, holder.speaker)
            updateMic(channel, holder.mic)
            imageCache?.add(channel.avatarUrl, avatar)
            // Highlights the row when vlChannelId matches the model's current channel id. Every
            // other case sets color 0, which also clears a highlight left on a recycled row.
            view.setBackgroundColor(
                    (channel.vlChannelId?.let {
                        when (it) {
                            model?.currentChannel?.id -> ContextCompat.getColor(view.context!!, R.color.pttSelectedChannelColour)
                            else -> 0
                        }
                    }?: 0))
        }
        // Every TextView in the row, at any depth, gets the gravity from
        // ViewUtils.localeGravity().
        ViewUtils.treeScan(view).mapNotNull { it as? TextView }.forEach { it.gravity = ViewUtils.localeGravity() }
        return holder
    }

    // Chats and incidents newest first; channels count as timestamp 0 and go last.
    override fun preProcess(values: Collection<T>): List<T> {
        // sortedByDescending is stable, so channels keep their incoming order among themselves,
        // and so do items with equal timestamps.
        return values.sortedByDescending { if (it !is PttChannelDescriptor) it.modifiedTimeStamp else 0L }
    }

    /**
     * Looks up the row's child views once per inflated view and keeps them in the view's tag.
     */
    private class Holder(view: View) {
        val avatar: ImageView = view.findViewById(R.id.pttChannelListItemAvatar)
        val name: TextView = view.findViewById(R.id.pttChannelListItemName)
        val mic: ImageView = view.findViewById(R.id.pttChannelListItemMic)
        val speaker: ImageView = view.findViewById(R.id.pttChannelListItemSpeaker)
        val bell: ImageView = view.findViewById(R.id.pttChannelListItemBell)
        val count: TextView = view.findViewById(R.id.pttChannelListItemGroupCount)
        val secondaryLine: TextView = view.findViewById(R.id.pttChannelListItemSecondaryLine)
        val date: TextView = view.findViewById(R.id.pttChannelListItemDate)
    }

    companion object {
        const val LOG_TAG = "PttChannelAdapter"
    }
}
