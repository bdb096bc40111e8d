package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.content.Context
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorConnectionState
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

class PttModel() {

    // Recording / playback states
    internal enum class TalkingButtonState {
        IDLE, STARTING, TALKING, STOPPING
    }

    enum class PlaybackMode {
        NONE, LIVE, REPLAYED, I_SPEAK
    }

    private val playerListener = PlayerListener()   // Listening on incoming messages
    private val recorderListener = RecorderListener() // Listening on outgoing messages

    private val userEventListener=UserEventListener()
    val connectionRegistrar = SimpleStrongRegistrar<ConnectionEvent>()   // Notified on connection state changes
    private val channelCaller = ChannelCaller()     // Call the provided function when the channel type/"state" changes.

    // Contain the result of the last get session messages
    private var lastMessageResult: MessagesResult? = null

    suspend fun stopTalking() : WellaNorMessage? {

        val wellaNor = safeVlInstance() ?: return null

        // Only the TALKING branch changes this. The 200 ms applies when an earlier call has
        // already set STOPPING.
        var delayMillis = 200L

        val newTalkingState: TalkingState
        val stateSnapshot = getTalkingState();

        when (stateSnapshot.state) {
            TalkingButtonState.IDLE -> {
                // We weren't talking. Just reset.
                newTalkingState = TalkingState(TalkingButtonState.IDLE)
            }
            TalkingButtonState.STARTING -> {
                newTalkingState = TalkingState(TalkingButtonState.IDLE)
            }
            TalkingButtonState.TALKING -> {
                // We are officially talking, and have initiated "Stop talking"
                // We wish to give it (1000 ms - time spent talking) to stop.
                newTalkingState = TalkingState(TalkingButtonState.STOPPING)

                // Waits out the rest of one second from the start of talking: 350 ms of talking
                // gives a 650 ms wait. After a second or more the value is zero or negative, and
                // delay() then returns at once.
                delayMillis = 1000 - TimeCalc.msSince(getTalkingState().since)
            }
            TalkingButtonState.STOPPING -> {
                // Already stopping. Keep the current state.
                newTalkingState = getTalkingState()
            }
        }
        setTalkingState(newTalkingState)
        // Read before stopRecording(), so the caller gets the message being stopped. It is null
        // when there is no recorder or no active message.
        val stopMessage = wellaNor.messageRecorder?.activeMessage

        // Only TALKING and an existing STOPPING go on to stop the recorder. IDLE and STARTING
        // return straight away with whatever message is active.
        if (getTalkingState().state != TalkingButtonState.STOPPING) {
            return stopMessage
        }

        delay (delayMillis)

        // The state may have changed while waiting
        if (getTalkingState().state != TalkingButtonState.STOPPING) {
            return stopMessage
        }

        // Still stopping: clear the playback mode of the message
        markPlaybackMode(stopMessage?.id, PlaybackMode.NONE)

        // If stopRecording() throws, the exception is dropped and the state stays STOPPING.
        try {
            wellaNor.messageRecorder?.let {
                it.stopRecording()
            }
            setTalkingState(
                TalkingState(TalkingButtonState.IDLE)
            )
        }
        catch (e: Exception)
        {
        }
        return stopMessage
    }


    suspend fun registerPtt(context: Context): Boolean {
        val configStore = ConfigurationStore.instance
        val userDetailsEntry = configStore.getUserDetails()

        // Does the client have all it needs to be registered with the server
        val userRegisteredInPtt = pttIsRegisteredInTheServer()

        // Registration is skipped when the server already holds what the client needs.
        if (userRegisteredInPtt) {
            Log.d("PttModel", "PTT registered. Skipping registration")
            return true
        }

        Log.d("PttModel", "PTT needs registration")

        val url = UriComposer()
            .appendPath("PTT/Register/json/#org/#org")
            .toString()

        val params = JsonBuilder()
            .add("OrganizationID", configStore.getOrgId())
            .add("IsFromMobile", true)
            .toString()

        // A null coroutine gives a null retcode, which counts as a failed registration.
        val retcode = coroutine?.withContext {
            registerPttRetcode(
                url = url,
                jsonData = params)
        }

        if (retcode != null && retcode.isSuccess) {
            val data = retcode.data
            // The literal text "null" in the response is treated the same as no data.
            if (data != null && !data.equals("null", ignoreCase = true)) {
                val jsonData = retcode.dataAsJson

                // Did the server respond with valid user details? If it did, we're successful.
                jsonData.optJSONObject("MobileUser")
                    ?.let { userDetailsEntry.fromJson(it) }
                    ?.let { userDetailsFromJson ->
                        val ok =
                            userDetailsFromJson.pttUserId?.isNotEmpty() == true && userDetailsFromJson.pttPassword?.isNotEmpty() == true

                        // Did we see a valid userID and password returned?
                        if (ok) {
                            // User details are saved only when both the PTT user id and password
                            // are non-empty.
                            configStore.setUserDetails(context, userDetailsEntry, true)
                            Log.d("PttModel", "Registration succeeds")
                            return true
                        }
                    }
            }
        }
        Log.d(
            "PttModel",
            "Registration fails,\nexception=${retcode?.exception},\nretcode=${retcode?.data}\nuserDetailsFromJson valid=${userDetailsEntry.isValid()}"
        )
        return false
    }

    /**
     * Gets the stored messages of the channel and merges them into the last result.
     * Pass "__Earliest__" as beforeId to continue before the last loaded message.
     * By default it will read by 500 items a time.
     */
    suspend fun getMessages(
        channel: WellaNorChannel?,
        beforeId: String?,
        readMaxItems: Int = 500
    ): MessagesResult? {
        // A null channel returns before the stored result is touched.
        val channelId = channel?.id ?: return null
        // Resolves to the oldest message already loaded, or null when nothing has been loaded for
        // the channel.
        val messageId = if (beforeId == "__Earliest__") {
            // Continue before the last message already loaded
            lastMessageResult?.messages?.lastOrNull()?.id
        } else {
            beforeId
        }

        try {
            // Switching channels throws away the messages merged for the previous channel.
            if (lastMessageResult?.channelId != channelId) {
                // Start off for a new channel
                lastMessageResult = MessagesResult(channelId)
            }
            val messages = coroutine?.withContext {
                newMessages(channel, messageId, readMaxItems)
            } ?: emptyList()
            lastMessageResult?.merge(messages)
        } catch (e: Exception) {
            Log.d("PttModel", "GetMessages: Error $e")
        }
        return lastMessageResult
    }

    fun setConnectionListener() {
        safeVlInstance()?.let {
            it.setConnectionListener(object : WellaNorConnectionListener {
                override fun onConnectionStateChanged(connectionState: WellaNorConnectionState) {
                    val exclamation = when (connectionState) {
                        WellaNorConnectionState.DISCONNECTED -> "DISCONNECTED"
                        WellaNorConnectionState.CONNECTING -> "CONNECTING"
                        WellaNorConnectionState.CONNECTED -> "CONNECTED"
                        WellaNorConnectionState.DISCONNECTING -> "DISCONNECTING"
                        else -> "UNKNOWN"
                    }
                    Log.d("PttModel", "Connection state changed to $exclamation")

                    // Only DISCONNECTED and CONNECTED reach the registrar. Transitional states are
                    // only logged.
                    when (connectionState) {
                        WellaNorConnectionState.DISCONNECTED -> {
                            connectionRegistrar.callWith(ConnectionEvent(false))
                        }
                        WellaNorConnectionState.CONNECTED -> {
                            connectionRegistrar.callWith(ConnectionEvent(true))
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }

                override fun onConnectionError(e: Exception) {
                    Log.d("PttModel", "Connection error $e")
                    // Errors are sent with a null connection flag, so listeners must handle a
                    // third state besides true and false.
                    connectionRegistrar.callWith(ConnectionEvent(null, e))
                }
            })
        }
    }



    fun setPlayerAndRecorderListeners(context: Context) {
        // Holding the application context keeps the recorder listener from keeping an Activity
        // alive.
        val appContext = context.applicationContext

        safeVlInstance()?.let {
            // Set the users listener
            it.setChannelUserEventListener(userEventListener)
            // The same object receives both user and channel events.
            it.setChannelEventListener(userEventListener)
            it.messagePlayer.setPlayerEventListener(playerListener)

            it.messageRecorder.setRecorderEventListener(
                recorderListener.setContext(appContext)
            )
        }
    }

    // Replaces all listeners with dummy ones
    private fun deletePlayerAndRecorderListeners() {
        safeVlInstance()?.let {
            it.setUserEventListener(PttDummyListener())
            it.setChannelEventListener(PttDummyListener())
            it.messagePlayer.setPlayerEventListener(PttDummyListener())
            it.messageRecorder.setRecorderEventListener(PttDummyListener())
        }
    }

    // Registers a handler called with the previous and the new current channel; returns its key
    fun setCurrentChannelListener(handler: (CurrentChannel?, CurrentChannel?) -> Unit): String {
        return channelCaller.register(handler)
    }

    fun removeCurrentChannelListener(key: String) {
        channelCaller.unregister(key)
    }

    internal fun callOnCurrentChannelListener(fromChannel: CurrentChannel?, toChannel: CurrentChannel?) {
        channelCaller.call(fromChannel, toChannel)
    }

    companion object {
        private var coroutine: Cor? = null

        /**
         * Kept in the companion object, so every PttModel instance shares this state.
         */
        private val state: AtomicReference<State> = AtomicReference(State.NOT_INITIALISED)
    }


}
