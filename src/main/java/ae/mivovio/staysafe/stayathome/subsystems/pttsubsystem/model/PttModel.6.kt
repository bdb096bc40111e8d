package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttUserDescriptor
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.content.Context
import android.media.AudioManager
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener
import java.lang.ref.WeakReference

class PttModel() {

    enum class PlaybackMode {
        NONE,
        LIVE,
        REPLAYED,
        I_SPEAK
    }

    /**
     * The time defaults to the moment the descriptor is created.
     */
    data class RecentMessagesDesc (
        val playbackMode: PlaybackMode,
        val time: Long = TimeCalc.currMs(),
    ) {}

    lateinit var contextRef: WeakReference<Context>

    /**
     * Inner so it can update the outer model's playback state and registrar as events arrive.
     */
    inner class PlayerListener() : StrongRegistrar<WellaNorPlayerEventListener>(), WellaNorPlayerEventListener  {
        init {
            Log.d("PttModel", "Player listener CTOR")
        }

        private fun describeMessage(msg: WellaNorMessage?): String {
            msg
                ?. let {
                    val rv: String = "Type: ${it.type}, User: ${it.user?.name}, Channel: ${it.channel?.name}"

                    return rv
                }

            return "-NULL-"
        }

        // Forwards the event to every registered listener on a background job
        private fun call (doWhat: (it: WellaNorPlayerEventListener) -> Unit) {
            // Listeners run later on a background job, so they see the outer state (such as
            // nowPlaying) already updated for this event.
            JobManager.submit(
                Runnable {
                    callees
                        .forEach {
                            doWhat(it)
                        }
                }
            )
        }

        override fun onMessagePlaybackDownloadFinished(wellaNorMessage: WellaNorMessage?) {
            Log.v("PttModel", "Message playback download finished ${describeMessage(wellaNorMessage)}")
        }

        override fun onMessagePlaybackDownloadRequested(wellaNorMessage: WellaNorMessage?) {
        }

        override fun onMessagePlaybackDownloadStarted(wellaNorMessage: WellaNorMessage?) {
        }

        override fun onMessagePlaybackStarted(wellaNorMessage: WellaNorMessage) {
            // Missing user, channel or channel id become empty strings, so NowSpeaking fields are
            // never null.
            nowPlaying = NowSpeaking(wellaNorMessage.user?.name ?: "", wellaNorMessage.channel?.name ?:"", wellaNorMessage.channelId ?: "")
            Log.v("PttModel", "Message playback started ${describeMessage(wellaNorMessage)}")
            call {
                it.onMessagePlaybackStarted(wellaNorMessage)
            }
        }

        override fun onMessagePlaybackPaused(wellaNorMessage: WellaNorMessage) {
            nowPlaying = null
            Log.v("PttModel", "Message playback paused ${describeMessage(wellaNorMessage)}")
            call {
                it.onMessagePlaybackPaused(wellaNorMessage)
            }
        }

        override fun onMessagePlaybackResumed(wellaNorMessage: WellaNorMessage) {
            nowPlaying = NowSpeaking(wellaNorMessage.user?.name ?: "", wellaNorMessage.channel?.name ?:"", wellaNorMessage.channelId ?: "")
            Log.v("PttModel", "Message playback resumed ${describeMessage(wellaNorMessage)}")
            call {
                it.onMessagePlaybackResumed(wellaNorMessage)
            }
        }

        // Finishing clears the speaker, resets the message's mode to NONE and notifies the
        // registrar, in that order, before forwarding.
        override fun onMessagePlaybackFinished(wellaNorMessage: WellaNorMessage) {
            nowPlaying = null
            markPlaybackMode(wellaNorMessage.id, PlaybackMode.NONE)
            Log.v("PttModel", "Message playback finished ${describeMessage(wellaNorMessage)}")

            // The registrar is told synchronously, before the forwarded callbacks, which are only
            // queued here and run later.
            wellaNorMessageEventRegistrar.messageStoppedPlaying(wellaNorMessage)
            call {
                it.onMessagePlaybackFinished(wellaNorMessage)
            }

        }

        override fun onMessagePlaybackInterrupted(wellaNorMessage: WellaNorMessage?) {

        }

        override fun onMessagePlaybackInterruptionEnded(wellaNorMessage: WellaNorMessage?) {

        }

        override fun onMessagePlaybackStopped(wellaNorMessage: WellaNorMessage) {
            Log.v("PttModel", "Message playback stopped ${describeMessage(wellaNorMessage)}")

            markPlaybackMode(wellaNorMessage.id, PlaybackMode.NONE)
            wellaNorMessageEventRegistrar.messageStoppedPlaying(wellaNorMessage)
            call {
                it.onMessagePlaybackStopped(wellaNorMessage)
            }
        }

        override fun onMessagePlaybackFailed(wellaNorMessage: WellaNorMessage, e: WellaNorException) {
            Log.v("PttModel", "Message playback FAILED ${describeMessage(wellaNorMessage)} Error ${e}")
            Log.printStackTrace(e)
            markPlaybackMode(wellaNorMessage.id, PlaybackMode.NONE)
            wellaNorMessageEventRegistrar.messageStoppedPlaying(wellaNorMessage)
            call {
                it.onMessagePlaybackFailed(wellaNorMessage, e)
            }
        }
    }

    /**
     * Must be assigned before the first finished, stopped or failed playback callback, or reading
     * it throws.
     */
    private lateinit var wellaNorMessageEventRegistrar: MessageEventListener

    /**
     * Nested rather than inner, so it holds its own Context through setContext instead of reaching
     * the outer model.
     */
    class RecorderListener() : StrongRegistrar<WellaNorRecorderEventListener>(), WellaNorRecorderEventListener {
        /**
         * Held weakly so this listener does not keep the Context alive.
         */
        private var contextRef: WeakReference<Context?> = WeakReference(null)

        /**
         * Returns this so it can be chained right after construction.
         */
        fun setContext(context: Context) : RecorderListener {
            contextRef = WeakReference(context)

            return this
        }
        override fun onRecordingFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
            Log.d("PttModel", "Recorder failed - exception \n" + exception +"\n Message " + describeMessage(message))
            call {
                it.onRecordingFailed(exception, message)
            }
        }


        override fun onUploadFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
            Log.d("PttModel", "Upload failed - exception \n" + exception +"\n Message " + describeMessage(message))
            call {
                it.onUploadFailed(exception, message)
            }
        }

        private fun describeMessage(message: WellaNorMessage?): String {
            message?.let {
                val rv: String = "Type: ${it.type}, User: ${it.user?.name}, Channel: ${it.channel?.name}"

                return rv
            }

            return "Null"
        }

        override fun onRecorderEvent(event: WellaNorRecorderEvent?, message: WellaNorMessage?) {
            Log.d("PttModel", "Recorder event ${event?.name()} Message ${describeMessage(message)}")

            // Events without a message are logged but never forwarded to listeners.
            message ?: return

            call {
                it.onRecorderEvent(
                    event,
                    message
                )
            }
        }

        fun call(doWhat: (it: WellaNorRecorderEventListener) -> Unit) {
            // Each dispatch logs the current audio mode before running the listeners on a
            // background job.
            JobManager.submit (
                Runnable {
                    val audioManager = contextRef?.get()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    Log.v("PttModel", "Audio Mode = ${audioManager.mode}")

                    callees
                        .forEach {
                            doWhat(it)
                        }
                }

            )
        }
    }


    data class NowSpeaking (val who:String, val channel: String, val channelId: String)
    data class CurrentChannel(
        val vlChannel: WellaNorChannel?,
        var associatedChat: PttStream? = null) {

        constructor () : this (null, null)
        /**
         * The Voice Layer channel is taken from the chat's channelDesc. A null chat gives an
         * invalid channel.
         */
        constructor (associatedChat: PttStream?) : this (associatedChat?.channelDesc, associatedChat)

        val id: String? get() = vlChannel?.id

        /**
         * Valid only when a Voice Layer channel is present. The associated chat is not checked.
         */
        val isValid: Boolean get() =  (vlChannel != null)

        /**
         * Only the associated chat is printed. vlChannel is left out.
         */
        override fun toString(): String {
            return "CurrentChannel(associatedChat=$associatedChat)"
        }

        /**
         * Only chat descriptors get members. A null list leaves the current members unchanged.
         */
        fun updateMembersIfAny(list: List<PttUserDescriptor>?) {
            (associatedChat as? PttChatDescriptor)
                ?. let { descriptor ->
                    list
                        ?. let {
                            descriptor.groupMembers = list
                        }
                }
        }
    }

    enum class ChannelFetchSource {
        SERVER,
        CACHED,
        ERROR
        ;
        /**
         * ERROR is the only source that counts as invalid.
         */
        fun isValid(): Boolean {
            return this == SERVER || this == CACHED
        }
    }

    data class ChannelFetchResult<T> (val data: List<T>, val fetchSource: ChannelFetchSource) {
        /**
         * Failure form: for example, ChannelFetchResult<T>(ERROR) carries an empty list.
         */
        constructor (reason: ChannelFetchSource): this(emptyList(), reason) {

        }
    }

}
