package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.Context
import io.wellanor.wellanorSdk.WellaNorMessage
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PttModel {
    internal var contextRef: WeakReference<Context>?
    internal val rawChannelCache: RawChannelCache
    private val onTalkingState = ArrayList<WeakReference<(Boolean, Boolean) -> Unit>>()

    companion object {
        private var coroutine: Cor? = null
        private val state = AtomicReference<State>(State.NOT_INITIALISED)
    }

    enum class PlaybackMode {
        NONE,
        LIVE,
        REPLAYED,
        I_SPEAK
    }

    enum class ChannelFetchSource {
        SERVER,
        CACHED,
        ERROR;

        val isValid: Boolean
            get() = this == SERVER || this == CACHED
    }

    internal enum class TalkingButtonState {
        IDLE,
        STARTING,
        TALKING,
        STOPPING
    }

    enum class GroupType(val kindAtServer: Int) {
        CUSTOM(1),
        INCIDENT(2)
    }

    fun unregisterTalkState(talkingState: (Boolean, Boolean) -> Unit) {
        // Removes every registration whose callback equals this one, duplicates included.
        onTalkingState.removeAll(onTalkingState.filter { talkingState == it.get() })
    }

    suspend fun findChatByID(channelId: String): PttStream? {
        return coroutine?.withContext {
            adHocGroupsApi.queryGroups(GroupType.CUSTOM, false)
        }?.data?.firstOrNull { it.channelId == channelId }
    }

    suspend fun findChannelByID(channelId: String): PttStream? {
        // Allows a cached channel list up to 60 seconds old.
        val chans = getGroupChannels(false)?.data ?: return null
        return chans.firstOrNull { it.channelDesc?.id == channelId }
    }


    suspend fun getGroupChannels(forceRead: Boolean = true): ChannelFetchResult<PttChannelDescriptor>? {
        val pContext = contextRef ?: return null
        val context = pContext.get() ?: return null

        if(!isAlreadyLoggedIn) {
            val loggedIn = fixLogin(context)
            if(!loggedIn) {
                Log.v("PttModel", "Failed to fix log in for getGroupChannels")
                return null
            }
        }

        val secsOld = 60
        // The cache is used only when the caller allows it and it was filled within the last 60
        // seconds. An empty filtered result still falls through to a server fetch.
        if(!forceRead && rawChannelCache.isValidBySec(secsOld)) {
            val filtered = rawChannelCache.getAll { getGroupChannelsFilter(it) }
                .filterIsInstance<PttChannelDescriptor>()
            if(filtered.isNotEmpty())
                return ChannelFetchResult(filtered, ChannelFetchSource.CACHED)
        }

        val departments = populateDepartments(true).get()
        val departmentIdSet = departments.asSequence()
            .map { it.id }
            .filter { it != null }
            .toList()
        // When several departments share a PTT channel id, the last one wins.
        val oldChannelIdToDepartments = HashMap<String, UserDetails.Department>().apply {
            for (d in departments) {
                val pttChannelId = d.pttChannelId
                if(pttChannelId != null)
                    this[pttChannelId] = d
            }
        }
        val vl = safeVlInstance() ?: return null
        // Bridges the callback into the coroutine, which is resumed exactly once on each path.
        return suspendCoroutine { cont ->
            vl.getChannels(1, 1000) { data, error ->
                if (error != null) {
                    // A fetch error yields null rather than an ERROR result.
                    cont.resume(null)
                    return@getChannels
                }

                val reply = ArrayList<PttChannelDescriptor>()
                if (data != null && data.items.isNotEmpty()) {
                    // wellanor channel -> PttChannelDescriptor
                    data.items.asSequence()
                        .filter({it.canDelete != true})
                        .forEach { vlCh ->
                            var pttChannel = PttChannelDescriptor().apply {
                                channelDesc = vlCh
                                isSelected = vlCh.id == currentChannel.vlChannel?.id
                                // Channel names carry department ids separated by commas, spaces
                                // or colons. For example, the name "12, 34:ops" splits into "12",
                                // "", "34" and "ops", so with department ids "12" and "34" both
                                // become myDepartments.
                                myDepartments = departmentIdSet.intersect(vlCh.name!!.split(",", " ", ":"))?.toSet()
                            }

                            populateMyDepartmentPresenceOn(pttChannel, oldChannelIdToDepartments, departmentIdSet)
                            // A true filter result excludes the channel.
                            if (!getGroupChannelsFilter(pttChannel))
                                reply.add(pttChannel)
                        }

                    // Channels without a name sort first.
                    reply.sortBy { it.channelDesc?.name }
                }

                //cache this
                rawChannelCache.putAll(reply)
                rawChannelCache.cacheTimeAll()

                cont.resume(ChannelFetchResult(reply, ChannelFetchSource.SERVER))
            }
        }
    }


    fun amISpeaking(): Boolean = talkingState.isTalking

    suspend fun startTalking(tone: PttBeepSounds.ToneType = PttBeepSounds.ToneType.SPEAK_NOW): WellaNorMessage? {
        val vl = safeVlInstance() ?: return null
        val nextState = when(talkingState.state) {
            TalkingButtonState.IDLE -> {
                // A press less than a second after the last state change is ignored.
                if (talkingState.ageSec < 1) {
                    return null
                } else {
                    TalkingState(TalkingButtonState.STARTING)
                }
            }
            TalkingButtonState.STARTING -> return vl.messageRecorder?.activeMessage
            TalkingButtonState.TALKING -> return vl.messageRecorder?.activeMessage
            // A press while stopping resumes talking.
            TalkingButtonState.STOPPING -> TalkingState(TalkingButtonState.TALKING)
        }

        if(talkingState.state == TalkingButtonState.TALKING)
            return vl.messageRecorder?.activeMessage

        talkingState = nextState

        // Playback is stopped before the beep.
        if(vl.messagePlayer?.isPlaying == true)
            vl.messagePlayer?.stop()

        beepPlayer?.suspendingPlay(tone)

        // the state may have changed while the beep was playing
        when(talkingState.state){
            TalkingButtonState.IDLE -> run { }
            TalkingButtonState.STARTING -> {
                // The state moves to TALKING before recording starts, so a repeated press returns
                // the active message.
                talkingState = TalkingState(TalkingButtonState.TALKING)
                val channel = currentChannel.vlChannel
                val message = if(channel == null)
                    null
                else
                    vl.messageRecorder?.startRecording(channel)

                if(message != null)
                    message.id?.let {
                        markPlaybackMode(it, PlaybackMode.I_SPEAK)
                        return message
                    }
            }
            TalkingButtonState.TALKING -> return vl.messageRecorder?.activeMessage // already talking
            TalkingButtonState.STOPPING -> run { }
        }

        return null
    }

}
