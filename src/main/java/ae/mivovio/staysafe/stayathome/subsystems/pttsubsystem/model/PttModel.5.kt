package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorUser
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates

class PttModel {

    enum class PlaybackMode {
        NONE, LIVE, REPLAYED, I_SPEAK
    }

    private enum class State {
        NOT_INITIALISED, INITIALISING, INITIALISED, SHUTTING_DOWN, PENDING_RESTART, ERROR
    }

    private val recentMessages = ConcurrentHashMap<String, RecentMessagesDesc>()

    private var turnOffNotificationsForChannel: String? = null

    private val debugApi by lazy { DebugApi() }
    private class DebugApi {
        var forceReg: Boolean = false
            private set
    }

    private var talkingState: TalkingState by Delegates.notNull()

    /**
     * A null id is ignored. NONE drops the entry, and any other mode replaces it.
     */
    fun markPlaybackMode(id: String?, mode: PlaybackMode) {
        if (id == null)
            return
        when (mode) {
            PlaybackMode.NONE -> {
                recentMessages.remove(id)
                return
            }
            else -> recentMessages.put(id, RecentMessagesDesc(mode))
        }
    }

    fun messageIdPlayingFrom(id: String?): PlaybackMode {
        if (id != null) {
            recentMessages[id]?.playbackMode?.let { return it }
        }
        // Ids never marked, or reset with NONE, report NONE.
        return PlaybackMode.NONE
    }

    fun currentlyPlayedMessages(): List<WellaNorMessage> = wellaNorMessageEventRegistrar
        .liveMessagesLedger.values.filter { it.type == "voice" }

    private val wellaNorMessageEventRegistrar = MessageEventListener()

    fun messagesRegistrar(): StrongRegistrar<WellaNorMessageEventListener> = wellaNorMessageEventRegistrar

    internal fun registerForMessageEvents(): StrongRegistrar<WellaNorMessageEventListener> =
        wellaNorMessageEventRegistrar.apply {
            safeVlInstance()?.setMessageEventListener(this)
        }

    class StreamChangeRegistrar : StrongRegistrar<(List<PttStream>) -> Unit>() {
        fun call(desc: List<PttStream>?) {
            // Listeners run on a JobManager job rather than the caller's thread. A null list
            // notifies no one.
            JobManager.submit {
                desc?.let {
                    for (i in callees) i(it)
                }
            }
        }
    }

    private val onStreamChangeRegistrar = StreamChangeRegistrar()
    fun streamChangeRegistrar() = onStreamChangeRegistrar

    var currentChannel: CurrentChannel by Delegates.notNull()

    fun sendTextMessage(message: String, onDone: (Boolean) -> Unit) {
        // An empty message fails at once on the caller's thread. Otherwise onDone is called from
        // the job.
        if (message.isEmpty()) {
            onDone(false)
            return
        }

        JobManager.submit {
            try {
                currentChannel.vlChannel?.postMessage(message)
                onDone(true)
            } catch (e: Exception) {
                Log.d("PttModel", "Cannot send message because $e")
                onDone(false)
            }
        }

    }

    val incidentApi by lazy { IncidentGroupsApi() }
    val chatEditorApi by lazy { GroupEditorApi() }
    val adHocGroupsApi by lazy { AdHocGroupsApi() }
    val mutePlaceHolderApi = MutePlaceholderApi()

    internal val rawChannelCache = RawChannelCache()

    val mutes by lazy { PttMuteRecords(this) }

    fun stopReplaying() {
        safeVlInstance()?.messagePlayer?.run {
            // The player is stopped only when its active message is marked completed.
            activeMessage?.takeIf { it.completed }?.let {
                stop()
            }
        }
    }

    private fun onUserEvent(
        what: UserEventListener.Type,
        channel: WellaNorChannel?,
        user: WellaNorUser?
    ) {
        // Leaving a channel is handled locally; any other event re-reads the channel list
        val handled = when (what) {
            UserEventListener.Type.I_LEFT_CHANNEL -> {
                rawChannelCache.deleteChannel(channel)
                // If the channel just left was the current one, the first remaining cached channel
                // becomes current. If none remain, currentChannel keeps the old value.
                if (currentChannel.id == channel?.id) {
                    rawChannelCache.first()?.let { anyLeftChannel ->
                        currentChannel = CurrentChannel(anyLeftChannel)
                    }
                }
                true
            }
            else -> false
        }
        if (handled) return

        rawChannelCache.invalidate()
        // The cache is cleared even when no coroutine exists to reload it.
        coroutine?.launch {
            getGroupChannels(forceRead = true)
        }
    }

    fun turnOffNotificationsForChannel(channelId: String?) {
        this.turnOffNotificationsForChannel = channelId
    }

    fun shouldDisplayNotificationForChannel(channelId: String): Boolean {
        // Only one channel can be silenced at a time, and passing null re-enables all of them.
        return turnOffNotificationsForChannel != channelId
    }

    suspend fun fixLogin(ctx: Context, forceReLogin: Boolean = false): Boolean {
        // Only the application context is kept, so an Activity passed in is not held past its
        // lifetime.
        val context = ctx.applicationContext
        setContext(context)
        Log.v("PttModel", "Fixing the login. ForceLogout = $forceReLogin")

        // Init runs only from NOT_INITIALISED or ERROR, so a call made while another init or a
        // shutdown is in progress does not start a second one.
        if (state.get() in arrayOf(State.NOT_INITIALISED, State.ERROR)) {
            init(context, true)
        }

        // A failed registration returns false without trying to log in.
        return if (!isAlreadyLoggedIn()) {
            registerPtt(context).takeIf { it }?.let {
                login()
            } ?: false
        } else if (forceReLogin) {
            // A forced re-login logs out, logs in, then re-reads the channel list. With no
            // coroutine it returns false.
            coroutine?.withContext {
                logout()
                login().also {
                    getGroupChannels(forceRead = true)
                }
            } == true
        } else {
            true
        }
    }

    fun isReadOnlySession(): Boolean {
        return ((currentChannel.associatedChat as? PttIncidentDescriptor)?.channelQueryDesc?.isArchived) == true
    }

    private data class OnLoginTask(val name: String, val callback: () -> Unit)

    companion object {

        /**
         * These values live in the companion, so every PttModel instance shares them.
         */
        private var coroutine: Cor? = null
        private val state = AtomicReference(State.NOT_INITIALISED)

    }

}
