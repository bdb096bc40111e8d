/*
 * Drives push-to-talk around the WellaNor client: one model object holds the login state machine,
 * the talking-button state, the selected channel, the channel, department and incident caches, and
 * registrars that pass SDK events to app listeners on JobManager jobs. Calls are expected in
 * order. init starts the voice service and the broadcast receiver, makeSureVlInstantiated builds
 * the client and completes the model's deferred, and login waits on that deferred. A successful
 * markLoggedIn runs the queued login tasks and notifies listeners. Channel lookups merge server
 * HTTP queries with client channel fetches into caches. shutdown cancels the deferred, clears
 * registrars and caches, drops the singleton and restarts if an init arrived meanwhile.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails.Department
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelQueryDesc
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttEditedGroupDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentList
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttUserDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens.PttChannelMode
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.typeutils.isOneOf
import ae.mivovio.staysafe.stayathome.utils.typeutils.keysAndValues
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import com.google.firebase.messaging.RemoteMessage
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorChannelUser
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorConfiguration
import io.wellanor.wellanorSdk.WellaNorConnectionState
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorNotificationToken
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.WellaNorUser
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.properties.Delegates
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PttModel private constructor() {

  /**
   * Lifecycle of the model. init moves NOT_INITIALISED or ERROR to INITIALISING, and turns
   * SHUTTING_DOWN into PENDING_RESTART. markLoggedIn sets INITIALISED or ERROR. shutdown goes
   * through SHUTTING_DOWN back to NOT_INITIALISED. markInitError returns straight to
   * NOT_INITIALISED.
   */
  private enum class State {
    NOT_INITIALISED, INITIALISING, INITIALISED, SHUTTING_DOWN, PENDING_RESTART, ERROR
  }

  /**
   * Press-to-talk cycle. startTalking moves IDLE to STARTING, and then to TALKING once the beep
   * has played. stopTalking moves TALKING to STOPPING and, after its delay, to IDLE. A press
   * during STOPPING turns it back into TALKING.
   */
  internal enum class TalkingButtonState {
    IDLE, STARTING, TALKING, STOPPING
  }

  /**
   * Every receiver is registered under the single EVENT key, so call hands each broadcast to all
   * registered receivers in turn.
   */
  class BroadcastRegistrar : WeakRegister<BroadcastReceiver>() {
    companion object {
      private const val EVENT = "Broadcast"
    }

    fun call(context: Context?, intent: Intent?) {
      getCallees(EVENT).forEach { callee ->
        callee.onReceive(context, intent)
      }
    }

    fun register(callbackObject: BroadcastReceiver) {
      super.register(EVENT, callbackObject)
    }

    fun unregister(callbackObject: BroadcastReceiver) {
      super.unregister(EVENT, callbackObject)
    }
  }

  /**
   * Callbacks run on a JobManager job, not on the caller's thread. A null list is dropped inside
   * the job, so no callee is called for it.
   */
  class StreamChangeRegistrar : StrongRegistrar<(List<PttStream>) -> Unit>() {
    fun call(desc: List<PttStream>?) {
      JobManager.submit {
        desc?.let {
          getCallees().forEach { it(desc) }
        }
      }
    }
  }

  companion object {
    /**
     * Sentinel for getMessages' beforeId. getMessages compares against the same literal, so the
     * two must stay equal.
     */
    const val EARLIEST_MESSAGE_ID = "__Earliest__"

    private const val LAST_SELECTED_CHANNEL_PREF = "PttLastSelectedChannel"

    private const val LOG_TAG = "PttModel"

    /**
     * Shared coroutine scope, created by init when absent and shut down and nulled by shutdown.
     * Callers use coroutine?.withContext, so while it is null their work is skipped and yields
     * null.
     */
    var coroutine: Cor? = null

    /**
     * Inspects a channel name to return the channel type and remove "reserved"
     * stuff.
     */
    internal val groupReservedRegex = Regex("^_*(CustomPtt[0-9A-Za-z]*)_(.+)")

    /**
     * Backing field of the singleton. shutdown sets it to null, so the next getInstance builds a
     * new model with a fresh deferred client and fresh registrars.
     */
    private var pttModel: PttModel? = null

    /**
     * Lives in the companion rather than the instance, so the lifecycle state outlives a shutdown
     * that replaces the model object.
     */
    private val state = AtomicReference(State.NOT_INITIALISED)

    /**
     * Create at app load. Placing it here permits its life cycle to match that of the app.
     */
    val lifeCycleHandler = SimpleStrongRegistrar<LifeCycleData>()

    const val TAG = "PttModel"

    /**
     * Synchronized so that two threads asking at once cannot create two models.
     */
    @Synchronized
    fun getInstance(): PttModel = pttModel ?: PttModel().also { pttModel = it }

    /**
     * The same singleton as getInstance(), for callers that read it as a property.
     */
    val instance: PttModel @JvmName("instanceProperty") get() = getInstance()

    /**
     * Returns the text after the reserved prefix. For example, "__CustomPttIncident_Fire" matches
     * with group 2 "Fire", so "Fire" is returned. A name that does not match, such as "Ops", comes
     * back unchanged. Group 1 cannot contain an underscore, so the first underscore after the
     * prefix is the split point.
     */
    fun extractGroupName(wellaNorChannelName: String): String {
        return ((groupReservedRegex.matchEntire(wellaNorChannelName) ?: return wellaNorChannelName).groupValues.getOrNull(2) ?: return wellaNorChannelName)
    }

    /**
     * Maps the reserved prefix to a mode. "CustomPtt_Team" gives CHAT, "CustomPttIncident_X" gives
     * INCIDENTS, and any other CustomPtt suffix, or a name without the prefix, gives GROUP.
     */
    fun channelType(wellaNorChannelName: String): PttChannelMode {
        return when((groupReservedRegex.matchEntire(wellaNorChannelName) ?: return PttChannelMode.GROUP).groupValues.getOrNull(1)) {
            "CustomPtt" -> PttChannelMode.CHAT
            "CustomPttIncident" -> PttChannelMode.INCIDENTS
            else -> PttChannelMode.GROUP
        }
    }

    /**
     * Builds the client from the general configuration and hands it to whoever waits on the
     * current model's deferred. Only a malformed URL is caught here; it cancels that deferred and
     * returns null. The CaughtException for a missing URL, and any other failure, propagate to the
     * caller.
     */
    internal suspend fun instantiateWellaNor(context: Context): WellaNorClient? {
        try {
            val cfg = ConfigurationStore.getInstance().generalCfg
            val wellaNorConfig = cfg.get(GeneralData.Keys.VOICE_LAYER_URL) ?: throw CaughtException("Config is missing")
            // The configured base gets a "v1" path segment appended, so a base of "base" becomes
            // "base/v1" before whitespace is trimmed.
            var wellaNorPath = Uri.parse(wellaNorConfig).buildUpon().appendPath("v1").toString()

            // Trim surrounding whitespace from the URL
            wellaNorPath = RegExpFind.find("^\\s*(\\S.*\\S)\\s*$", wellaNorPath) ?: wellaNorPath

            // Create client
            val vlConfig = WellaNorConfiguration(
										wellaNorPath,
										cfg.get(GeneralData.Keys.VOICE_LAYER_APP_ID),
										cfg.get(GeneralData.Keys.VOICE_LAYER_MOBILE_KEY),
										cfg.get(GeneralData.Keys.VOICE_LAYER_MOBILE_SECRET)
            )
            // Initialize has to run before getInstance is called, because getInstance returns the
            // client that Initialize created.
            WellaNorClient.Initialize(context, vlConfig)
            // Give the client a moment after initialization
            delay(100)
            Log.d(TAG, "VL instantiated successfully")
            val vlInstance = WellaNorClient.getInstance()
            // Completing the deferred releases login, which suspends in awaitVlInstance. If no
            // model exists yet, nothing is completed here.
            pttModel?.deferredVlInstance?.complete(vlInstance)
            return vlInstance
        } catch (me: MalformedURLException) {
            Log.w(TAG, "Could not init the client")
            // A cancelled deferred makes any await on it throw, so a login waiting for the client
            // ends instead of hanging. That deferred can never be completed again.
            pttModel?.deferredVlInstance?.cancel()
            return null
        }
    }

    /**
     * If the client already exists, it is returned at once and also used to complete the current
     * model's deferred; complete has no effect on a deferred that is already finished. Otherwise
     * the client is built on the main dispatcher, and a null result triggers markInitError. Any
     * exception is only logged, and the method then returns null.
     */
    suspend fun makeSureVlInstantiated(context: Context): WellaNorClient? {
        var instance: WellaNorClient? = null
        try {
            if (WellaNorClient.isInitialized()) {
                // A model made after a shutdown waits on its own deferred for the client.
                return WellaNorClient.getInstance().also { getInstance().deferredVlInstance.complete(it) }
            } else {
                // instantiateWellaNor runs on Dispatchers.Main, so Initialize is called on the
                // main thread.
                instance = withContext(Dispatchers.Main) {
                    instantiateWellaNor(context)
                }
                if (instance == null) {
                    getInstance().markInitError(context)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "VL instantiation fails on $e")
        }
        return instance
    }

    /**
     * The token is registered only inside markLoggedIn(true). The task stays in the queue, so
     * every later successful login registers it again until shutdown clears the queue.
     */
    fun registerFirebaseToken(wellaNorNotificationToken: WellaNorNotificationToken) {
        getInstance().addOnLoginTask("registerFirebaseToken") {
            safeVlInstance()?.registerNotificationToken(wellaNorNotificationToken)
        }
    }

    /**
     * Yields the client only when the user holds either PTT permission and the client has been
     * initialized. Most methods here return early when it is null.
     */
    internal fun safeVlInstance() = if ((PermissionProfileResolver().isAllowedToUsePtt() || PermissionProfileResolver().isAllowedToUsePttInSos()) && WellaNorClient.isInitialized()) WellaNorClient.getInstance() else null

    data class LifeCycleData(val context: Context, val isActive: Boolean)
  }

	/**
	 * since defaults to the creation time. The initial and post-shutdown IDLE states are built
	 * with -1 instead of the current time.
	 */
	internal data class TalkingState (val state: TalkingButtonState,
									  val since: Long = TimeCalc.currMs()) {
		/**
		 * STARTING counts as talking, so amISpeaking is already true while the start beep plays.
		 */
		fun isTalking(): Boolean {
			return state.isOneOf(TalkingButtonState.STARTING, TalkingButtonState.TALKING)
		}
		val ageSec: Long
			get() = TimeCalc.secSince(since)
	}

    /**
     * Kept per message id in recentMessages. NONE is never stored: marking NONE removes the entry.
     */
    enum class PlaybackMode {
        NONE,
        LIVE,
        REPLAYED,
        I_SPEAK
    }

    /**
     * kindAtServer is sent as the PttGroupType query parameter of the group query.
     */
    enum class GroupType(val kindAtServer: Int) {
        CUSTOM(1),
        INCIDENT(2)
    }

    /**
     * time defaults to the moment the mode was marked.
     */
    data class RecentMessagesDesc (
        val playbackMode: PlaybackMode,
        val time: Long = TimeCalc.currMs(),
    ) {}

    /**
     * An inner class, so it can write the model's nowPlaying and recentMessages. It records what
     * is playing, then forwards each event to its own registered listeners on a JobManager job.
     * Finished, stopped and failed playback also clear the playback mode and tell the message
     * registrar that the message stopped.
     */
    inner class PlayerListener() : StrongRegistrar<WellaNorPlayerEventListener>(), WellaNorPlayerEventListener  {
        init {
            Log.d("PttModel", "Player listener CTOR")
        }

        /**
         * Builds a one-line log summary; a null message gives "-NULL-".
         */
        private fun describeMessage(msg: WellaNorMessage?): String {
            msg
                ?. let {
                    return "Type: ${it.type}, User: ${it.user?.name}, Channel: ${it.channel?.name}"
                }

            return "-NULL-"
        }

        // Forwards the event to every registered listener on a background job
        private fun call (doWhat: (it: WellaNorPlayerEventListener) -> Unit) {
            // Each event becomes one job, and that job calls every registered listener in
            // sequence.
            JobManager.submit(
                Runnable {
                    getCallees()
                        .forEach {
                            doWhat(it)
                        }
                }
            )
        }

        /**
         * Download events are only logged and are not forwarded to listeners.
         */
        override fun onMessagePlaybackDownloadFinished(wellaNorMessage: WellaNorMessage?) {
            Log.v("PttModel", "Message playback download finished ${describeMessage(wellaNorMessage)}")
        }

        override fun onMessagePlaybackDownloadRequested(wellaNorMessage: WellaNorMessage?) {
        }

        override fun onMessagePlaybackDownloadStarted(wellaNorMessage: WellaNorMessage?) {
        }

        /**
         * Missing user, channel name or channel id become empty strings, so nowPlaying is never
         * built with nulls.
         */
        override fun onMessagePlaybackStarted(wellaNorMessage: WellaNorMessage) {
            nowPlaying = NowSpeaking(wellaNorMessage.user?.name ?: "", wellaNorMessage.channel?.name ?:"", wellaNorMessage.channelId ?: "")
            Log.v("PttModel", "Message playback started ${describeMessage(wellaNorMessage)}")
            call {
                it.onMessagePlaybackStarted(wellaNorMessage)
            }
        }

        /**
         * Pausing clears nowPlaying but keeps the message's playback mode, unlike finish, stop and
         * failure.
         */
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

        /**
         * The playback mode is cleared first, then the ledger entry is turned into an update
         * event, and only then are player listeners told. Listeners therefore see a message that
         * is no longer marked as playing.
         */
        override fun onMessagePlaybackFinished(wellaNorMessage: WellaNorMessage) {
            nowPlaying = null
            markPlaybackMode(wellaNorMessage.id, PlaybackMode.NONE)
            Log.v("PttModel", "Message playback finished ${describeMessage(wellaNorMessage)}")

            wellaNorMessageEventRegistrar.messageStoppedPlaying(wellaNorMessage)
            call {
                it.onMessagePlaybackFinished(wellaNorMessage)
            }

        }

        /**
         * Interruptions are neither logged nor forwarded.
         */
        override fun onMessagePlaybackInterrupted(wellaNorMessage: WellaNorMessage?) {

        }

        override fun onMessagePlaybackInterruptionEnded(wellaNorMessage: WellaNorMessage?) {

        }

        /**
         * Same clean-up as on finish: clear nowPlaying and the mode, then drop the message from
         * the live ledger.
         */
        override fun onMessagePlaybackStopped(wellaNorMessage: WellaNorMessage) {
            nowPlaying = null
            Log.v("PttModel", "Message playback stopped ${describeMessage(wellaNorMessage)}")

            markPlaybackMode(wellaNorMessage.id, PlaybackMode.NONE)
            wellaNorMessageEventRegistrar.messageStoppedPlaying(wellaNorMessage)
            call {
                it.onMessagePlaybackStopped(wellaNorMessage)
            }
        }

        /**
         * The stack trace is logged, and the message leaves both the playing state and the live
         * ledger before listeners hear of the failure.
         */
        override fun onMessagePlaybackFailed(wellaNorMessage: WellaNorMessage, e: WellaNorException) {
            nowPlaying = null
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
     * Not an inner class, so it has no access to the model. The context comes from setContext and
     * is held through a weak reference, and call uses it to log the audio mode before dispatching.
     */
    class RecorderListener() : StrongRegistrar<WellaNorRecorderEventListener>(), WellaNorRecorderEventListener {
        private var contextRef: WeakReference<Context?> = WeakReference(null)

        /**
         * Returns this so that the registration in setPlayerAndRecorderListeners can chain the
         * call.
         */
        fun setContext(context: Context) : RecorderListener {
            contextRef = WeakReference(context)

            return this
        }
        /**
         * Logged and passed on to every registered recorder listener.
         */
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
                return "Type: ${it.type}, User: ${it.user?.name}, Channel: ${it.channel?.name}"
            }

            return "Null"
        }

        /**
         * An event that arrives without a message is logged but not forwarded.
         */
        override fun onRecorderEvent(event: WellaNorRecorderEvent?, message: WellaNorMessage?) {
            Log.d("PttModel", "Recorder event ${event?.name} Message ${describeMessage(message)}")

            message ?: return

            call {
                it.onRecorderEvent(
                    event,
                    message
                )
            }
        }

        /**
         * Each dispatch is a JobManager job. The job reads the audio mode from the stored context
         * for the log, then calls every registered listener.
         */
        fun call(doWhat: (it: WellaNorRecorderEventListener) -> Unit) {
            JobManager.submit (
                Runnable {
                    val audioManager = contextRef?.get()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    Log.v("PttModel", "Audio Mode = ${audioManager.mode}")

                    getCallees()
                        .forEach {
                            doWhat(it)
                        }
                }

            )
        }
    }


    /**
     * Name of the speaker, channel name and channel id of the message playing now.
     */
    data class NowSpeaking (val who:String, val channel: String, val channelId: String)
    /**
     * Pairs the client channel with the app-side stream it was chosen from. isValid and id depend
     * only on vlChannel, and the stream-based constructor takes vlChannel from the stream's
     * channelDesc.
     */
    data class CurrentChannel(
        val vlChannel: WellaNorChannel?,
        var associatedChat: PttStream? = null) {

        constructor () : this (null, null)
        constructor (associatedChat: PttStream?) : this (associatedChat?.channelDesc, associatedChat)

        val id: String? get() = vlChannel?.id

        fun isValid(): Boolean = (vlChannel != null)

        override fun toString(): String {
            return "CurrentChannel(associatedChat=$associatedChat)"
        }

        /**
         * Only chat descriptors hold members. For any other stream, or a null list, nothing
         * changes.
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

    /**
     * SERVER and CACHED both count as valid; an ERROR result carries an empty list.
     */
    enum class ChannelFetchSource {
        SERVER,
        CACHED,
        ERROR
        ;
        fun isValid(): Boolean {
            return this == SERVER || this == CACHED
        }
    }

    /**
     * The one-argument constructor builds a failure result with no data.
     */
    data class ChannelFetchResult<T> (val data: List<T>, val fetchSource: ChannelFetchSource) {
        constructor (reason: ChannelFetchSource): this(emptyList(), reason) {

        }
    }

	/**
	 * Accumulates the messages of one channel across getMessages calls. The data-class equality
	 * covers only channelId, because messages is not a constructor property.
	 */
	data class MessagesResult(val channelId: String) {
		val messages = ArrayList<WellaNorMessage>()
		/**
		 * For example, old [a(duration 0), b] merged with new [a(duration 5), c] gives [a(5), b,
		 * c]: known ids keep their place and take the new duration, while unseen ids are appended
		 * in the order given. Two unseen messages with the same id in one batch are both appended.
		 * The log lists the incoming messages with a non-positive duration, newest first.
		 */
		fun merge(newData: Collection<WellaNorMessage>) {
			// Known messages take the new durations, unseen messages are appended
			val oldIDs = messages.map { it.id }.toSet()
			Log.v("PttModel", "Suspected of being invalid:\n" + newData.asSequence().filter { !(it.duration > 0) }
				.sortedWith(CreatedAtDescendingComparator()).joinToString(separator = "\n", transform = MessageTimestampLabel))
			val newDataMap = newData.associateBy { it.id }
			messages.forEach {
				newDataMap.get(it.id)?.let { newMsg -> it.duration = newMsg.duration }
			}
			messages.addAll(newData.filterNot { oldIDs.contains(it.id) })
		}
	}

	/**
	 * connected is true or false for state changes and null when an exception is reported.
	 */
	data class ConnectionEvent(val connected: Boolean?, val exception: Exception? = null)

	/**
	 * Search for users and create or update ad hoc groups through server HTTP calls. A successful
	 * save refreshes the shared group list.
	 */
	class GroupEditorApi(private val adHocGroupsApi: AdHocGroupsApi) {
		/**
		 * Searches users in the caller's organisation who hold either of the two PTT permissions;
		 * their ids are joined with commas. The HTTP result is returned directly, and a failed
		 * request gives an empty list instead of an error.
		 */
		fun getUsers(searchTerms: String): List<PttUserDescriptor> {
			val configStore = ConfigurationStore.instance
			val userId = configStore.userId
			val orgId = configStore.orgId
			val permissionIds = listOf(
				Permissions.PermissionIds.isAllowedToUsePttInMobile.id,
				Permissions.PermissionIds.isLDUserPTTFeature.id)
			val uri = UriComposer().appendPath("redis/autocomplete_redis/json/#org/#org")
				.appendQueryParameter("userid", userId.toString())
				.appendQueryParameter("orgid", orgId.toString())
				.appendQueryParameter("options", 34.toString())
				.appendQueryParameter("showAllTypeUsers", "true")
				.appendQueryParameter("showDisableUsers", "false")
				.appendQueryParameter("filterUserFieldName", "")
				.appendQueryParameter("DispatchFilterPolicy", 2.toString())
				.appendQueryParameter("searchText", searchTerms)
				.appendQueryParameter("userPermissionIds", permissionIds.joinToString(","))
				.build()
			val retcode = HttpTransceiver().get(uri.toString(), null, null)
			return if (retcode.isSuccess)
				JsonArrayParser(retcode.data).asJsonableArrayList(PttUserDescriptor::class.java)
			else emptyList()
		}

		/**
		 * Member ids go into a set, so duplicates, including the creator added below, are sent
		 * once. Each member becomes a {"UserId"} object in PttGroupMembers, and everything is
		 * wrapped under "PttGroup". A group with an id also sends PttGroupId. A success forces
		 * queryGroups so the cache reflects the change.
		 */
		fun addGroup(group: PttEditedGroupDescriptor): HttpRetcode {
			val configStore = ConfigurationStore.instance
			val members = group.members.asSequence().map(MemberIdSelector).toMutableSet()
			// The creator is always a member of the group
			members.add(configStore.userId)
			val uri = UriComposer().appendPath("PTT/UpsertGroup/json/#org/#org").toString()
			val groupJson = JsonBuilder().add("PttGroupName", group.name)
			val nestedJson = members.asSequence().map { JSONObject().put("UserId", it) }
			var arr = JSONArray()
			for (json in nestedJson) {
				arr = arr.put(json)
			}
			val groupWithMembers = groupJson.addJsonArray("PttGroupMembers", arr)
			if (group.id != null) {
				groupWithMembers.add("PttGroupId", group.id)
			}
			val retcode = HttpTransceiver()
				.post(uri, JsonBuilder().add("PttGroup", groupWithMembers).toString(), null, null)
			if (retcode.isSuccess) {
				adHocGroupsApi.queryGroups(GroupType.CUSTOM, true)
			}
			return retcode
		}
	}

	/**
	 * Reads ad hoc chat groups from the server and the client and keeps them in the shared raw
	 * channel cache.
	 */
	class AdHocGroupsApi(rawChannelCache: RawChannelCache) {
		private val rawCache = rawChannelCache

		/**
		 * A cache younger than 60 seconds that holds chat descriptors is returned as CACHED,
		 * unless forceQuery is set. Otherwise the server query and the client channel fetch run
		 * together. Only groups whose channelId the client also returned are kept; each gets its
		 * channel attached and is merged into the cache. A response without "PttGroups" or a
		 * failed request gives ERROR.
		 */
		fun queryGroups(groupType: GroupType, forceQuery: Boolean = false): ChannelFetchResult<PttChatDescriptor> {
			if (!forceQuery && rawCache.isValidBySec(60)) {
				val filtered = rawCache.getAll { it is PttChatDescriptor }.filterIsInstance<PttChatDescriptor>()
				if (filtered.isNotEmpty()) {
					return ChannelFetchResult(filtered, ChannelFetchSource.CACHED)
				}
			}
			val uri = UriComposer().appendPath("ptt/QueryGroups/json/#org/#org")
				.appendQueryParameter("sortField", "LastConversationDate")
				.appendQueryParameter("sortDir", "desc")
				.appendQueryParameter("PttGroupType", groupType.kindAtServer.toString())
				.toString()
			// The request is made with no extra arguments, and its result is only checked after
			// the channel fetch has been started.
			val retcode = HttpTransceiver().get(uri, null, null)
			// The WellaNor channel fetch starts before the HTTP result is checked, so both
			// requests are in flight together.
			val channelFuture = FuturePromise.create<HashMap<String, WellaNorChannel>>()
			// Channels are looked up by id through ChannelsByIdCallback, which fills the future
			// the success branch waits on.
			val client = PttModel.safeVlInstance()
			// Without a client the future holds no channels, so get() below never waits forever.
			client?.getChannels(1, 1000, ChannelsByIdCallback(channelFuture))
				?: channelFuture.resolve(HashMap())
			// The channel future is read only on success, so a failed request returns ERROR
			// without waiting for the client.
			return if (retcode.isSuccess) {
				val channels = channelFuture.get()
				val groupsJson = retcode.dataAsJson.optJSONArray("PttGroups")
					?: return ChannelFetchResult(ChannelFetchSource.ERROR)
				// Entries whose fromJson yields null are dropped. The filter then discards groups
				// with no matching client channel; for example, three server groups of which two
				// have client channels give a result of two.
				val groups = (0 until groupsJson.length())
					.mapNotNull { PttChatDescriptor().fromJson(JsonArrayParser(groupsJson).getJsonParser(it)) }
					.filter { channels.containsKey(it.channelId) }
				groups.forEach { it.channelDesc = channels[it.channelId] }
				rawCache.merge(groups)
				ChannelFetchResult(groups, ChannelFetchSource.SERVER)
			} else {
				ChannelFetchResult(ChannelFetchSource.ERROR)
			}
		}

		/**
		 * Only chat descriptors can be deleted. Any other stream returns null and sends no
		 * request. The cache is not refreshed here.
		 */
		fun deleteGroup(pttStream: PttStream): HttpRetcode? {
			if (pttStream !is PttChatDescriptor) {
				return null
			}
			val uri = UriComposer().appendPath("PTT/DeleteGroup/json/#org/#org").toString()
			val body = JsonBuilder().add("PttGroupId", pttStream.groupId).toString()
			return HttpTransceiver().post(uri, body, null, null)
		}
	}

    // region classes, structs, interfaces and aliases

    // this class implements the listener for the wellanor sdk.
    // specific methods forward to the onAnyEvent routine, where generic routines can be implemented,
    // and specific callbacks can derive from this class
    open class BaseMessageEvent: WellaNorMessageEventListener {
        /**
         * A removal reaches onAnyEvent with null, since only the id is known. Missed-message
         * batches never reach onAnyEvent.
         */
        override fun onMessageRemoved(messageId: String, channel: WellaNorChannel) = onAnyEvent(null)
        override fun onMessageReuploaded(message: WellaNorMessage) = onAnyEvent(message)
        override fun onMessagePosted(message: WellaNorMessage) = onAnyEvent(message)
        override fun onMessageUpdated(message: WellaNorMessage) = onAnyEvent(message)
        override fun onMissedMessagesRetrieved(missedMessages: MutableMap<WellaNorChannel, MutableList<WellaNorMessage>>) {}
        open fun onAnyEvent(wellaNorMessage: WellaNorMessage?) {}
    }
    // endregion

    // this class handles the loading of paginated lists of incidents that have ptt active,
    // and deploying model objects (incident descriptors) capable of querying individual channels for messages
    class IncidentGroupsApi(incidentGroupsCache: PttIncidentCache) {
        /**
         * Joined with commas into the UserInIncidentStatuses filter of every range query.
         */
        companion object {
            val relevantStatusesInIncident = arrayOf(110, 111, 115, 120, 121, 200, 201)
        }
        // the cache from which queried data is retrieved, and where channels are inserted
        val cache = incidentGroupsCache

        // initializes registrar callbacks
        init {
            // Registers with the companion's current singleton, which need not be the model that
            // created this api; when no singleton exists nothing is registered. A posted message
            // touches the cached incident whose channel id matches it.
            pttModel?.messagesRegistrar()?.register (object: BaseMessageEvent() {
                // super runs first, so subclass logic in onAnyEvent still sees the message.
                override fun onMessagePosted(message: WellaNorMessage) {
                    super.onMessagePosted(message)
                    // TODO: check if this is an event for our purposes. If yes, propagate PttIncidentDescriptor event listener

                    // if we find a ptt incident descriptor that has a channel whose channel id matches the posted message,
                    //   touch it.
                    cache.find { descriptor: PttIncidentDescriptor -> descriptor.channelDesc?.id == message.channelId }?.apply { touch() }
                }
            })
        }


        /** queries a range of incident descriptors through the cache, which is supplied with the
         * query3 request for the ranges it has to fetch.
         * @return the list of incident descriptors */
        fun queryIncidentDescriptors(startingIndex: Int = 0, forceQuery: Boolean = false): PttIncidentList {
            // each query covers 200 rows starting at startingIndex
            val desiredRange = startingIndex until startingIndex + 200
            // The cache asks the fetcher for any part of the range it lacks. For example,
            // startingIndex 200 asks for rows 200 to 399. A failed HTTP response makes the fetcher
            // return null for that range.
            return cache.getValues(desiredRange, { range ->
                HttpTransceiver()
                    .get (buildQuery3ForIndexRange(range))
                    .let{ response -> if (response.isSuccess) PttQuery3Result().fromJson (JsonParser(response.dataAsJson)) else null }
            }, forceQuery)
        }

        // builds the uri for the bulk incident query as ptt for the given index range
        private fun buildQuery3ForIndexRange(range: IntRange): String
        {
            // startRow is the first index and maxRows the size of the range, so 200 until 400
            // gives startRow 200 and maxRows 200. The supervisor check is made again for
            // showAllUsers and for the filter below.
            val baseUriBuilder = UriComposer()
                .appendPath("incident/DynamicQuery3/json/#org/#org")
                .appendQueryParameter("Profile",                "IncidentMobilePtt")
                .appendQueryParameter("showAllUsers",           if (PermissionProfileResolver().isSupervisor()) "true" else "false")
                .appendQueryParameter("startRow",               range.first.toString())
                .appendQueryParameter("maxRows",                range.count().toString())
                .appendQueryParameter("sortDir",                "desc")
                .appendQueryParameter("sortField",              "PttLastConversationDate")
                .appendQueryParameter("IsAllDone",              "false")
                .appendQueryParameter("UserInIncidentStatuses", relevantStatusesInIncident.joinToString(",") )

            // and compute between two in-query parameters versions, depending on whether we're in supervisor mode
            // or no. In the former, we include every incident within the status filter, and in the latter, we
            // restrict it to the ones dispatched to us.
            if (PermissionProfileResolver().isSupervisor())
                // Supervisors get the status filter applied to all incidents instead of a
                // dispatched user.
                baseUriBuilder.appendQueryParameter("IncludePttInStatusesFilter", "true")
            else
                baseUriBuilder.appendQueryParameter("DispatchedUserId", ConfigurationStore.getInstance().userId.toString())
            // Non-supervisors see only incidents dispatched to their own user id.
            return baseUriBuilder.toString()
        }

        // builds the uri requesting the Query3 descriptor of a specific incident id
        internal fun buildQuery3ForIndexRange(incidentId: Long): String =
            UriComposer().appendPath    ("incident/DynamicQuery3/json/#org/#org")
                .appendQueryParameter   ("Profile", "IncidentMobilePtt")
                .appendQueryParameter   ("incidentId", incidentId.toString())
                .toString()


        /** given a wellanor channel id, this function queries and returns the incident object that owns it.
         *
         * @param channelId the wellanor channel id to query for
         * @return an incident group descriptor holding the incident data and the wellanor channel object,
         *         or null if there is no wellanor instance or the channel could not be fetched
         */
        suspend fun findIncidentChatById(channelId: String, incomingStream: PttIncidentDescriptor)
                : PttIncidentDescriptor? = suspendCoroutine { suspender ->
            safeVlInstance()?.getChannel(channelId, ChannelByIdFetchCallback(suspender, this, channelId, incomingStream))
                ?: suspender.resume(null)
        } // findIncidentChatById

        // queries the mdr for a particular incident id to obtain its ptt channel data.
        fun getChannelQueryDescForIncidentId(incidentId: Long): PttChannelQueryDesc? =
            UriComposer().appendPath    ("PTT/GetByObject/json/#org/#org")
                .appendQueryParameter   ("PttGroupType",   "2")
                .appendQueryParameter   ("ObjectId",       incidentId.toString())
                .build().toString()
                .let    { query -> HttpTransceiver().get (query)  }
                .let    { response -> if (response.isSuccess) response else null  }
                ?.let   { PttChannelQueryDesc(it.dataAsJson)  }



        /** retrieves the wellanor channel data for a specific incident id following the algorithm below:
         * a) look up the cache. if it's there, get it.
         * b1) query for the channel.
         * b2) query for the incident as ptt by id
         * c) combine in a identical fashion to begin query and return it
         * @param incidentId the incident ID to query the ptt descriptor for
         * @return perhaps a complete descriptor*/
        suspend fun setChannelTo(incidentId: Long): PttIncidentDescriptor? {
            // part a: ask for it in the cache
            (cache.find (incidentId))?.let { descriptor -> if (descriptor.channelDesc != null) return descriptor }
            // Without the shared coroutine nothing can be fetched, and the lookup ends with null.
            val localCoroutine = coroutine ?: return null
            // part b1: ask for the channel desc
            val channelData = localCoroutine.withContext {
                // A descriptor that exists but fails isValid ends the lookup just like a failed
                // request.
                getChannelQueryDescForIncidentId(incidentId)?.let { response ->
                    if (response.isValid()) response
                    else null
                }
            } ?: return null


            // part b2: ask for the incident as ptt
            val newCache = coroutine?.withContext {
                // A failed query leaves newCache null, and that null is still passed on to
                // fromQuery3.
                HttpTransceiver()
                    .get (buildQuery3ForIndexRange(incidentId))
                    .let { response -> if (response.isSuccess) PttQuery3Result().fromJson (JsonParser(response.dataAsJson)) else null }
            }

            // part c - combine with original
            val partialByQ3 = PttIncidentDescriptor().fromQuery3(newCache)
                .apply { channelQueryDesc = channelData }

            // A valid channel descriptor can still lack a channel id. In that case no wellanor
            // lookup happens and null is returned.
            val pttChannelId = channelData.pttChannelId
            // Both queries have already run at this point, but no client lookup is possible
            // without a channel id.
            if (pttChannelId == null) {
                Log.v ("PttModel", "setChannel to - CHANNEL IS EMPTY")
                return null
            }
            // The partial descriptor, which carries the channel query data, is completed through
            // the client's getChannel callback.
            return findIncidentChatById(pttChannelId, partialByQ3)
                .also   { Log.v("PttModel", "setChannelTo $it") }
        }

        // clears the cache entries for the specified incident id
        fun invalidateCacheForIncidentId(incidentId: Long) {
            // Only entries of that incident are dropped; the rest of the cache stays.
            cache.invalidateForIncidentId(incidentId)
        }
    } // IncidentGroupsApi

    // this class manages the underlying muting placeholder mechanism.
    class MutePlaceholderApi(val model: PttModel) {
        // replaces a placeholder with a target wellanor channel id so the mute is associated with it.
        // This DOES NOT mute or unmute the channel itself, just moves the mute record.
        fun fillPlaceholderForChannel(channel: PttStream, wellaNorChannelId: String) {
            // Works only for streams that have a placeholder id. The record is stored under the
            // real channel id before the placeholder entry is removed, so the mute is never
            // missing from both keys. For example, the record under "Placeholder for incident #42"
            // moves to the channel id.
            placeholderForPttStreamChannel(channel)?.let { placeholder ->
                model.mutes.findMuteById(placeholder)?.let { muteRecord ->
                    model.mutes.set(wellaNorChannelId, muteRecord)
                    model.mutes.remove(placeholder)
                }
            }
        }

        // builds a placeholder id for a channel that does not have a wellanor channel id yet but perhaps has
        // a mute associated.
        fun placeholderForPttStreamChannel(channel: PttStream): String? {
            // Incident descriptors get a placeholder keyed by incident id; every other stream gets
            // null.
            return if (channel is PttIncidentDescriptor)
                "Placeholder for incident #" + channel.incidentId
            else null
        }
    }

    /**
     * Forwards message events to its registered listeners on the job thread.
     * The live messages ledger holds posted messages until they are updated,
     * removed or stop playing.
     */
    internal class MessageEventListener : StrongRegistrar<WellaNorMessageEventListener>(), WellaNorMessageEventListener {
        /**
         * Keyed by message id. A message stays here from posting until it is updated, removed or
         * stops playing.
         */
        internal val liveMessagesLedger = ConcurrentHashMap<String, WellaNorMessage>()


        /**
         * Forwarded even when the id was never in the ledger.
         */
        override fun onMessageRemoved(messageId: String?, channel: WellaNorChannel) {
            Log.d(TAG, "Message $messageId removed from ${channel.name}")

            liveMessagesLedger.remove(messageId)
            call { it.onMessageRemoved(messageId, channel) }
        }

        /**
         * Re-uploads are passed on but do not change the ledger.
         */
        override fun onMessageReuploaded(message: WellaNorMessage?) {
            Log.d(TAG, "Message ${message?.id } re-Uploaded")

            call { it.onMessageReuploaded(message) }
        }

        /**
         * Stored before forwarding, so listeners reacting to the post already find it in
         * currentlyPlayedMessages.
         */
        override fun onMessagePosted(message: WellaNorMessage) {
            Log.d(TAG, "Message ${message.id} posted")
            liveMessagesLedger[message.id] = message

            call { it.onMessagePosted(message) }
        }

        /**
         * Forwarded as received; missed messages are not added to the ledger.
         */
        override fun onMissedMessagesRetrieved(missedMessages: Map<WellaNorChannel, List<WellaNorMessage>>?) {
            Log.d(TAG, "Message missed. ${missedMessages?.size} channels with missed overall")
            call {it.onMissedMessagesRetrieved(missedMessages)  }
        }

        /**
         * An update ends the message's live period, so it leaves the ledger before listeners are
         * told.
         */
        override fun onMessageUpdated(message: WellaNorMessage) {
            Log.d(TAG, "Message ${message.id} Updated")
            liveMessagesLedger.remove(message.id)
            call { it. onMessageUpdated(message) }
        }

        /**
         * Turns the end of playback into an update event carrying the stored copy of the message,
         * so listeners refresh it. Only a message still in the ledger produces the event, so a
         * second stop for the same id, or a message never posted here, stays silent.
         */
        fun messageStoppedPlaying(wellaNorMessage: WellaNorMessage?) {
            wellaNorMessage?.let {
                it.id?.let { mid ->
                    val removedMessage = liveMessagesLedger.remove(mid)

                    removedMessage?.let { message ->
                        call { it.onMessageUpdated(message) }
                    }
                }
            }
        }

        /**
         * One job per event, calling every registered listener in turn.
         */
        private fun call(doWhat: (WellaNorMessageEventListener) -> Unit) {
            JobManager.submit { getCallees().forEach { doWhat(it) } }
        }
    }

    /**
     * Reduces the SDK's channel and user events to Type values. Each change is first handed
     * synchronously to the constructor callback, the model's onUserEvent, and then dispatched to
     * the registrar's listeners on a job. Invitation and join-request events are only logged.
     */
    class UserEventListener(private val onChannelAction: (change: UserEventListener.Type, channel: WellaNorChannel?, user: WellaNorUser?) -> Unit):
        WellaNorChannelUsersEventListener, WellaNorChannelEventListener{

        enum class Type {
            I_LEFT_CHANNEL,
            I_JOINED_TO_CHANNEL,
            USER_LEFT_CHANNEL,
            USER_JOINED_CHANNEL,
            CHANNEL_UPDATED,
            USER_UPDATED_IN_CHANNEL
        }

        /**
         * Listeners receive the change type with the channel and user, on a JobManager job.
         */
        class Registrar : StrongRegistrar<((what: Type, channel: WellaNorChannel?, user: WellaNorUser? ) -> Unit)>() {
            fun call(what: Type, channel: WellaNorChannel?, user: WellaNorUser?) {
                JobManager.submit { getCallees().forEach { it.invoke(what, channel, user) }}
            }

        }
        /**
         * App code registers here for channel and user changes.
         */
        val registrar = Registrar()

        override fun onInvitationReceivedForChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onInvitationReceivedForChannel")
        }

        override fun onRequestedInvitationForChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onRequestedInvitationForChannel")
        }

        override fun onUserInvitedToChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserInvitedToChannel")
        }

        override fun onUserRequestedToJoinChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserRequestedToJoinChannel")
        }

        override fun onJoinedChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onJoinedChannel")
            onChange(Type.I_JOINED_TO_CHANNEL, channel)
        }

        override fun onLeftChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onLeftChannel")
            onChange(Type.I_LEFT_CHANNEL, channel)
        }

        override fun onChannelUpdated(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onChannelUpdated")
            onChange(Type.CHANNEL_UPDATED, channel)
        }

        override fun onUserJoinedChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserJoinedChannel")
            onChange(Type.USER_JOINED_CHANNEL, channel, user)
        }

        override fun onUserLeftChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserLeftChannel")
            onChange(Type.USER_LEFT_CHANNEL, channel, user)
        }

        override fun onUserUpdatedInChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserUpdatedInChannel")
            onChange(Type.USER_UPDATED_IN_CHANNEL, channel, user)
        }

        /**
         * The owner's callback runs on the SDK's thread before the registrar's listeners are
         * queued.
         */
        private fun onChange(what: Type, channel: WellaNorChannel?, user: WellaNorUser? = null) {
            onChannelAction(what, channel, user)
            registrar.call(what, channel, user)
        }
    }

    /**
     * forceReg has a private setter and nothing here sets it, so it stays false. When true,
     * pttIsRegisteredInTheServer would report that the user is not registered.
     */
    internal class DebugApi {
        var forceReg: Boolean = false
            private set
    }

    /**
     * name identifies the task; callback runs on each successful login.
     */
    private data class OnLoginTask(val name: String, val callback: () -> Unit)

  /**
   * Holds messages of one channel only; getMessages replaces it when the channel changes.
   */
  private var lastMessageResult: MessagesResult? = null
  private val debugApi by lazy { DebugApi() }
  /**
   * Holds the application context weakly; shutdown sets it to null.
   */
  internal var contextRef: WeakReference<Context>? = null

  /**
   * Written by PlayerListener on playback start and resume, cleared on pause, stop, finish and
   * failure.
   */
  var nowPlaying: NowSpeaking? = null

  /**
   * Starts, binds and resets the voice service and exposes its connection.
   */
  private val serviceHandler = VoiceServiceHandler()

  /**
   * Null while no voice service is bound, so beeps are silently skipped.
   */
  val beepPlayer: PttBeepSounds? get() =
      serviceHandler.pttVoiceService.takeIf {
          it != null
      }?.pttBeepSounds

  /**
   * Every assignment goes through TalkingStateObserver, which is given this model. The IDLE state
   * built with -1 is the starting point.
   */
  private var talkingState: TalkingState by TalkingStateObserver(
      TalkingState(TalkingButtonState.IDLE, -1L), this
  )
  /**
   * Playback mode per message id; entries exist only for modes other than NONE.
   */
  private val recentMessages = ConcurrentHashMap<String, RecentMessagesDesc>()

  /**
   * Used to handle special messages.
   */
  private val wellaNorMessageEventRegistrar = MessageEventListener()

  /**
   * OnStreamChange listener registrar.
   */
  private val onStreamChangeRegistrar = StreamChangeRegistrar()

  /**
   * This is where modules can register for [BroadcastReceiver]
   * callbacks.
   */
  val broadcastReceiverRegistrar = BroadcastRegistrar()

  /**
   * Created with the model and handed to the client by setPlayerAndRecorderListeners.
   */
  val playerListener = PlayerListener()
  val recorderListener = RecorderListener()
  /**
   * Channel and user changes are routed to onUserEvent before app listeners see them.
   */
  val userEventListener = UserEventListener(this::onUserEvent)

  /**
   * Shared by group channels, ad hoc groups and departments; invalidated on shutdown and on most
   * user events.
   */
  internal val rawChannelCache = RawChannelCache()

  /**
   * Contains all the devices audio manager muting controls.
   */
  val mutes: PttMuteRecords by lazy { PttMuteRecords() }

  /**
   * Notification of login success.
   */
  private val onLogin = SimpleStrongRegistrar<Boolean>()

  /**
   * Weak references, so a listener that is garbage collected drops out on the next dispatch.
   */
  private val onTalkingState = arrayListOf<WeakReference<(Boolean, Boolean) -> Unit>>()

  /**
   * Tasks are not removed when run, so each successful markLoggedIn runs them all again. Only
   * shutdown empties the queue.
   */
  private val onLoginTasks = ConcurrentLinkedQueue<OnLoginTask>()
  /**
   * One per model object. It is completed when the client exists and cancelled by shutdown or a
   * malformed URL; once cancelled it never completes, so only a new model can wait for a client
   * again.
   */
  private val deferredVlInstance = CompletableDeferred<WellaNorClient>()

  /**
   * Assignments go through CurrentChannelObserver, which is given this model.
   */
  var currentChannel: CurrentChannel by CurrentChannelObserver(CurrentChannel(), this)

  /**
   * Lets only one login run at a time.
   */
  private val loginGuard = AtomicBoolean(false)

  /**
   * Callback for connectionEvents.
   */
  val connectionRegistrar = SimpleStrongRegistrar<ConnectionEvent>()

  /**
   * Holds the handlers that receive the previous and the new current channel.
   */
  private val channelCaller = ChannelCaller()

  /**
   * Forwards message broadcasts to the registered receivers.
   */
  private val messageBroadcastReceiver = object : BroadcastReceiver() {
    // Logs the extras as key and value pairs, or null when there are none, then passes the
    // broadcast on to every registered receiver.
    override fun onReceive(context: Context?, intent: Intent?) {
      Log.d(LOG_TAG, "Message Broadcast Receiver: ${intent?.extras.takeIf {
        intent != null && it != null
      }?.keysAndValues(separator = ",")}"
      )
      broadcastReceiverRegistrar.call(context, intent)
    }
  }

  /**
   * Interact with Groups created from Chat descriptors.
   */
  val adHocGroupsApi: AdHocGroupsApi by lazy { AdHocGroupsApi(rawChannelCache) }
  /**
   * Built on the same adHocGroupsApi, so a saved group refreshes the cache that group queries
   * read.
   */
  val chatEditorApi: GroupEditorApi by lazy { GroupEditorApi(adHocGroupsApi) }

  /**
   * Maintain a list of PttIncidentChannel representing subscribed-to incidents.
   */
  private val incidentChannelsCache = PttIncidentCache()
  /**
   * On first access it registers an IncidentDescriptorUpdater for stream changes on the incident
   * cache, then builds the api on that same cache. Because the property is lazy, this happens once
   * per model.
   */
  val incidentApi by lazy {
    incidentChannelsCache.also {
      streamChangeRegistrar().register(
          IncidentDescriptorUpdater(it)
      )
    }.let {
      IncidentGroupsApi(it)
    }
  }

  /**
   * Moves mute records from incident placeholders to real channel ids.
   */
  val mutePlaceHolderApi = MutePlaceholderApi(this)

  /**
   * This is what we're going to hand back as a singleton. So-called.
   */
  suspend fun init(context: Context?, evenIfNotYetRegistered: Boolean): PttModel? {
    // Only the application context is used, and a null context makes init return null.
    val ctx = context?.applicationContext

    return ctx?.let {
      // Without either PTT permission, init stops before creating anything.
      if (PermissionProfileResolver().let {
            !it.isAllowedToUsePtt() && !it.isAllowedToUsePttInSos()
          }) return null  // Halt.

      // Create a coroutine scope.
      if (coroutine == null) coroutine = Cor(3, "PttModel")

      // Not registered yet: hand back the instance without starting the service.
      if (!evenIfNotYetRegistered && !pttIsRegisteredInTheServer()) {
        // An unregistered user gets the model back with the state unchanged, so a later init with
        // evenIfNotYetRegistered can still start it.
        return this
      }
      // If we are shutting down, and then find outselves registered, then we request it again.
      if (state.compareAndSet(
              State.SHUTTING_DOWN, State.PENDING_RESTART
          )
      ) return null
      else if (
          !state.compareAndSet(State.NOT_INITIALISED, State.INITIALISING) &&
          !state.compareAndSet(State.ERROR, State.INITIALISING)
      ) {
        // The state check runs as a chain of compare-and-sets. During a shutdown the state becomes
        // PENDING_RESTART and null is returned, so the shutdown restarts. Only NOT_INITIALISED or
        // ERROR move to INITIALISING and go on; INITIALISING, INITIALISED or PENDING_RESTART
        // return the model untouched.
        return this
      }

      // Record context before starting to init.
      setContext(ctx)

      // Bit of housekeeping. If we have a bound service,
      // then we unbind it first, to make sure it's clean.
      try {
        // Unbinds any earlier service connection first, so the service is bound again from a clean
        // state.
        serviceHandler.connection?.let {
          serviceHandler.pttVoiceService?.applicationContext?.unbindService(it)
        }
      }
      catch (e: Exception) {
        // If we get an exception, it's because the VL service wasn't running or bound. This is fine.
      }

      // Launch and connect the VL Service.
      val vlServiceStarter = serviceHandler.startWellaNorService(ctx)

      // Message-post broadcasts arriving with this action are forwarded by
      // messageBroadcastReceiver.
      val messageFilter = IntentFilter( "io.wellanor.voicelayersdksample.intent.MESSAGE_POST")
      // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, which keeps it from
      // receiving broadcasts from other apps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.registerReceiver(
            messageBroadcastReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED
        )
      } else {
        ctx.registerReceiver(
            messageBroadcastReceiver, messageFilter
        )
      }

      // Setup the audio to match our settings as far as muting is concerned.
      mutes.init(ctx)

      // init suspends until the service starter finishes; the result is only logged, and init
      // returns the model either way.
      Log.v(LOG_TAG, "Init completes. Success = ${vlServiceStarter.await()}")

      this   // ... and hand it back to the caller.
    }
  }

  /**
   * Only one channel can have notifications turned off at a time; null turns off none.
   */
  private var turnOffNotificationsForChannel: String? = null

  /**
   * Returns the model so that calls can be chained.
   */
  fun setContext(context: Context): PttModel = apply {
    this.contextRef = WeakReference(context.applicationContext) // Keep ApplicationContext to prevent context leaking.
  }


    /**
     * Returns a future of departments. A cached list is used when the cache accepts the !reload
     * predicate. Otherwise a job asks the server for supervisors, and falls back to the user's own
     * departments that have a PTT channel id. Only the fallback list is written to the cache.
     * DepartmentsDoneCallback receives the promise and the output list.
     */
    fun populateDepartments(reload: Boolean): Future<ArrayList<Department>> {
        val promise = FuturePromise.create<ArrayList<Department>>()
        val cached = rawChannelCache.getDepartmentsIfValid { !reload }
        if (null != cached) {
            promise.resolve(cached.departments)
            return promise
        }
        val output = ArrayList<Department>()
        JobManager.submit({
                              val configurationStore = ConfigurationStore.instance
                              output.clear()
                              if (PermissionProfileResolver().isSupervisor()) {
                                  val url = UriComposer()
                                          .appendPath("Departments/Query/json/#org/#org")
                                          .appendQueryParameter("DispatchFilterPolicy", "3")
                                          .toString()
                                  HttpTransceiver().get(url, null, null)
                                          .also { rcode ->
                                              if (rcode.isSuccess) {
                                                  val items = JsonArrayParser(rcode.data)
                                                  output.addAll((0 until items.jsonArray.length()).map {
                                                      try {
                                                          val parser =
                                                                  items.getJsonParser(it)
                                                          // An entry that fails to parse becomes a blank
                                                          // Department, so the list length still matches the
                                                          // server array.
                                                          Department::class.java.newInstance()
                                                                  .fromJson(parser) as Department
                                                      } catch (e: Exception) {
                                                          Department::class.java.newInstance()
                                                      }
                                                  })
                                              } else {
                                                  Log.w(
                                                          "PttModel",
                                                          "Could not fetch departments for supervisor. Using departments for a user"
                                                  )
                                              }
                                          }
                              }
                              // Also covers a supervisor whose request failed or returned an empty
                              // array.
                              if (output.isEmpty()) {
                                  output.addAll(configurationStore.userDetails.departments.filter {
                                      !it.pttChannelId.isNullOrEmpty()
                                  })
                                  rawChannelCache.setDepartments(output)
                              }
                          }, "DepPopulate", DepartmentsDoneCallback(promise, output))
        return promise
    }

    fun forwardMessageToVL(context: Context, remoteMessage: RemoteMessage) {
        // Pushes are handed to the client once logged in, or queued as a login task until then.
        launchUI {
            // Runs on the UI and calls the overload that takes this model.
            forwardMessageToVL(this@PttModel, context, remoteMessage)
        }
    }

    /**
     * Login listeners always hear the status; lifecycle listeners are told the app is active only
     * on success and when a context remains.
     */
    private fun callLoginListeners(status: Boolean) {
        onLogin.callWith(status)
        if (status) contextRef?.get()?.applicationContext?.let {
            lifeCycleHandler.callWith(LifeCycleData(it, true))
        }
    }

    /**
     * Drops collected references, then calls each remaining listener with the previous and the new
     * talking flag.
     */
    internal fun callTalkingStateListeners(from: Boolean, to: Boolean) {
        onTalkingState.removeAll { it.get() == null }
        onTalkingState.forEach { it.get()?.invoke(from, to) }
    }

    /**
     * True only when a client exists and has a non-blank session token.
     */
    fun isAlreadyLoggedIn(): Boolean = !safeVlInstance()?.sessionToken.isNullOrBlank()

    /**
     * Suspends until the client exists; throws if the deferred was cancelled.
     */
    private suspend fun awaitVlInstance(): WellaNorClient = deferredVlInstance.await()

    /**
     * Returns true at once when a session already exists. Otherwise it needs stored credentials
     * and the guard, waits for the client, and retries loginWithCallback until it succeeds. On
     * success the voice service is reset; on failure the state becomes ERROR.
     */
    suspend fun login(): Boolean {
        // Runs once the client is logged in
        val loginCompletion: suspend (Context) -> Unit = { loginContext ->
            serviceHandler.reset(loginContext)
        }
        val context = contextRef?.get() ?: return false
        // markLoggedIn(true) here also runs every queued login task again.
        if (isAlreadyLoggedIn()) {
            Log.v("PttModel", "Found to be already logged in")
            markLoggedIn(true)
            loginCompletion(context)
            return true
        }
        val userDetails = ConfigurationStore.instance.userDetails
        val userEmail = userDetails.pttUserEmail
        val password = userDetails.pttPassword
        // Missing credentials are logged only by length.
        return if (userEmail.isNullOrBlank() || password.isNullOrBlank()) {
            Log.w("PttModel",
                  "NOT REGISTERED ${userEmail?.length}/${password?.length}")
            false
        } else {
            // A second concurrent caller gets false at once instead of waiting for the running
            // login.
            if (!loginGuard.compareAndSet(false, true)) {
                Log.printStackTrace(
                        "PttModel", "Login already takes place. Dismissing with false")
                return false
            }

            // The finally block releases the guard even if the wait for the client throws because
            // the deferred was cancelled.
            val ret = try {
                val vlInstance = awaitVlInstance()
                Retry.untilSuccess { loginWithCallback(vlInstance, userDetails, it) == true }
            } finally {
                loginGuard.set(false)
            }
            if (ret) loginCompletion(context) else markLoggedIn(false)
            return ret
        }
    }

    /**
     * Synchronized, and it sets SHUTTING_DOWN first, so an init arriving during shutdown sees that
     * state and turns it into PENDING_RESTART instead of starting.
     */
    @Synchronized
    fun shutdown() {
        Log.i("PttModel", "Shutting down")
        state.set(State.SHUTTING_DOWN)
        deferredVlInstance.cancel()
        // Login tasks are dropped, so tokens and other tasks are not replayed for the next
        // session.
        onLoginTasks.clear()
        try {
            // The client stops calling into this model's listeners before the service goes down.
            deletePlayerAndRecorderListeners()
        } catch (e: Exception) {
        }
        serviceHandler.shutdown()
        deferredVlInstance.cancel()
        // Disconnects, then signs out. The sign-out callback clears the user only if the same
        // client is still the current one.
        safeVlInstance()?.also {
            it.disconnect()
            // The user is cleared once the sign-out is answered (clearing it first sent the sign-out without the
            // session), unless the client was reset meanwhile.
            it.logout(WellaNorLogoutCallback { _ -> if (WellaNorClient.isInitialized() && WellaNorClient.getInstance() === it) it.clearCurrentUser() })
        }
        try {
            val connection = serviceHandler.connection
            if (null != connection) {
                serviceHandler.pttVoiceService?.unbindService(connection)
            }
        } catch (e: Exception) {
        }
        // Listeners hear false and no lifecycle event is raised.
        callLoginListeners(false)
        // Built with -1 like the initial state.
        talkingState = TalkingState(TalkingButtonState.IDLE, -1)
        rawChannelCache.invalidate()
        try {
            contextRef?.get()?.unregisterReceiver(messageBroadcastReceiver)
        } catch (ex: Exception) {
            Log.w("PttModel", "Cannot unregister broadcast receiver $ex")
        }
        // All registrars are emptied, so app listeners must register again on the next model.
        broadcastReceiverRegistrar.clear()
        onStreamChangeRegistrar.clear()
        wellaNorMessageEventRegistrar.clear()
        connectionRegistrar.clear()
        val context = contextRef?.get()
        // The next getInstance creates a new model with a new deferred client.
        pttModel = null
        contextRef = null
        // Either way the state ends as NOT_INITIALISED. A restart is launched only if an init was
        // deferred during shutdown and a context was still known.
        if (null != context && state.compareAndSet(
                    State.PENDING_RESTART,
                    State.NOT_INITIALISED
            )) launchUI { restartAfterShutdown(context) }
        else state.set(State.NOT_INITIALISED)
        // The shared scope is shut down and nulled; the next init creates a new one.
        coroutine?.shutdown()
        coroutine = null
        Log.i("PttModel", "Finished shutting down")
    }

    /**
     * Resets to NOT_INITIALISED rather than ERROR, so the next init can proceed. The receiver is
     * unregistered with any failure ignored, and the service handler is reset with the given
     * context.
     */
    fun markInitError(context: Context) {
        state.set(State.NOT_INITIALISED)
        try {
            context.unregisterReceiver(messageBroadcastReceiver)
        } catch (e: Exception) {
        }
        serviceHandler.reset(context)
    }

    /**
     * Registered means a PTT user id and a password are stored, and forceReg is not set.
     */
    private fun pttIsRegisteredInTheServer(): Boolean {
        val userDetails = ConfigurationStore.instance.userDetails
        return !userDetails.pttUserId.isNullOrEmpty() &&
                !userDetails.pttPassword.isNullOrEmpty() &&
                !debugApi.forceReg
    }

    /**
     * Login tasks run synchronously on the caller's thread in the order they were added, and only
     * on success, before listeners are told.
     */
    fun markLoggedIn(status: Boolean) {
        Log.v("PttModel", "Marked as ${if (status) "LoggedIn" else "NOT logged in"}")
        state.set(if (status) State.INITIALISED else State.ERROR)
        if (status) onLoginTasks.forEach { it.callback() }
        callLoginListeners(status)
    }

    fun addOnLoginTask(name: String, callback: () -> Unit) {
        onLoginTasks.add(OnLoginTask(name, callback))
    }

    /**
     * An already logged-in user is called back with true at once, and the callback is still
     * registered. The returned handle is what unRegisterForLogin takes.
     */
    fun registerForLogin(onStateChange: (Boolean) -> Unit): String? {
        if (isAlreadyLoggedIn()) {
            onStateChange(true)
        }
        return onLogin.register(onStateChange)
    }

    /**
     * A null handle is ignored and gives null.
     */
    fun unRegisterForLogin(handle: String?): Unit? = handle?.let { onLogin.unregister(it) }

    /**
     * The caller must keep the lambda alive itself, since only a weak reference is stored.
     */
    fun registerForTalkingState(talkingStateRef: WeakReference<(Boolean, Boolean) -> Unit>) {
        onTalkingState.add(talkingStateRef)
    }

    /**
     * Matches by equality with the referenced lambda, so the same instance that was registered
     * must be passed.
     */
    fun unregisterTalkState(talkingState: (Boolean, Boolean) -> Unit) {
        onTalkingState.removeAll(onTalkingState.filter { talkingState == it.get() })
    }

    /**
     * Reads the custom groups, from a cache younger than 60 seconds when available, and picks the
     * one with that channel id. Without the shared coroutine it returns null.
     */
    suspend fun findChatByID(channelId: String): PttStream? {
        return coroutine?.withContext {
            adHocGroupsApi.queryGroups(GroupType.CUSTOM, false)
        }?.data?.firstOrNull { it.channelId == channelId }
    }

    /**
     * Searches the group channels that getGroupChannels returns with forceRead false, matching on
     * the client channel id.
     */
    suspend fun findChannelByID(channelId: String): PttStream? {
        val channels = getGroupChannels(false)?.data ?: return null
        return channels.firstOrNull { it.channelDesc?.id == channelId }
    }


    /**
     * Needs a context and a login, and tries fixLogin before giving up with null. A non-empty
     * cache younger than 60 seconds answers unless forceRead is set. Otherwise departments are
     * reloaded and the call suspends until GroupChannelsFetchCallback resumes it with the channels
     * it builds.
     */
    suspend fun getGroupChannels(forceRead: Boolean = true): ChannelFetchResult<PttChannelDescriptor>? {
        val contextReference = contextRef ?: return null
        val context = contextReference.get() ?: return null

        if(!isAlreadyLoggedIn()) {
            val loggedIn = fixLogin(context)
            if(!loggedIn) {
                Log.v("PttModel", "Failed to fix log in for getGroupChannels")
                return null
            }
        }

        val secsOld = 60
        if(!forceRead && rawChannelCache.isValidBySec(secsOld)) {
            val filtered = rawChannelCache.getAll(GroupChannelFilter)
                .filterIsInstance<PttChannelDescriptor>()
            if(filtered.isNotEmpty())
                return ChannelFetchResult(filtered, ChannelFetchSource.CACHED)
        }

        // Waits on the department future; reload is always true here, so the department cache is
        // bypassed.
        val departments = populateDepartments(true).get()
        val departmentIdSet = departments.asSequence()
            .map(DepartmentChannelIdMapper)
            .filter(NonBlankDepartmentId)
            .toList()
        // Departments without a PTT channel id are left out; when two share an id, the later one
        // wins.
        val oldChannelIdToDepartments = HashMap<String, UserDetails.Department>().apply {
            for (d in departments) {
                val pttChannelId = d.pttChannelId
                if(pttChannelId != null)
                    this[pttChannelId] = d
            }
        }
        // The login check above does not ensure permissions, so a missing client still ends in
        // null.
        val vl = safeVlInstance() ?: return null
        return suspendCoroutine { cont ->
            vl.getChannels(1, 1000, GroupChannelsFetchCallback<PttChannelDescriptor>(
                cont, this, vl, departmentIdSet, context, oldChannelIdToDepartments))
        }
    }


    /**
     * True in STARTING as well as TALKING.
     */
    fun amISpeaking(): Boolean = talkingState.isTalking()

    /**
     * IDLE younger than one second refuses to start and returns null, which ignores a press right
     * after a stop. A press in STARTING or TALKING returns the message being recorded. A press in
     * STOPPING goes back to TALKING, so the pending stop later finds a state other than STOPPING
     * and leaves the recording running. Any playback is stopped before the start beep.
     */
    suspend fun startTalking(tone: PttBeepSounds.ToneType = PttBeepSounds.ToneType.SPEAK_NOW): WellaNorMessage? {
        val vl = safeVlInstance() ?: return null
        val nextState = when(talkingState.state) {
            TalkingButtonState.IDLE -> {
                if (talkingState.ageSec < 1) {
                    return null
                } else {
                    TalkingState(TalkingButtonState.STARTING)
                }
            }
            TalkingButtonState.STARTING -> return vl.messageRecorder?.activeMessage
            TalkingButtonState.TALKING -> return vl.messageRecorder?.activeMessage
            TalkingButtonState.STOPPING -> TalkingState(TalkingButtonState.TALKING)
        }

        if(talkingState.state == TalkingButtonState.TALKING)
            return vl.messageRecorder?.activeMessage

        talkingState = nextState

        if(vl.messagePlayer?.isPlaying == true)
            vl.messagePlayer?.stop()

        // This suspends while the beep plays, and a stopTalking in that time can change the state.
        beepPlayer?.suspendingPlay(tone)

        // the state may have changed while the beep was playing
        when(talkingState.state){
            // stopTalking ran during the beep and moved STARTING to IDLE, so no recording starts.
            TalkingButtonState.IDLE -> run { }
            // Recording starts only when a client channel is selected. The new message is marked
            // I_SPEAK so player listeners can tell it is our own.
            TalkingButtonState.STARTING -> {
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
            // Reached when a press during STOPPING resumed talking; the running recording
            // continues.
            TalkingButtonState.TALKING -> return vl.messageRecorder?.activeMessage // already talking
            TalkingButtonState.STOPPING -> run { }
        }

        return null
    }

    /**
     * IDLE and STARTING become IDLE at once without touching the recorder; the new IDLE timestamp
     * blocks a new start for one second. TALKING becomes STOPPING and waits until the recording
     * has lasted one second. The recorder is stopped only if the state is still STOPPING after the
     * wait. The returned message is the one active when stop was requested.
     */
    suspend fun stopTalking() : WellaNorMessage? {

        val wellaNor = safeVlInstance() ?: return null

        var delayMillis = 200L

        val newTalkingState: TalkingState
        val stateSnapshot = talkingState;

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

                // For example, stopping 300 ms after talking began waits 700 ms. After 1500 ms the
                // value is -500, and delay returns at once for a value that is not positive.
                delayMillis = 1000 - TimeCalc.msSince(talkingState.since)
            }
            TalkingButtonState.STOPPING -> {
                // Already stopping. Keep the current state.
                newTalkingState = talkingState
            }
        }
        talkingState = newTalkingState
        val stopMessage = wellaNor.messageRecorder?.activeMessage

        // Only the TALKING case goes on to the delayed stop.
        if (talkingState.state != TalkingButtonState.STOPPING) {
            return stopMessage
        }

        delay (delayMillis)

        // The state may have changed while waiting
        if (talkingState.state != TalkingButtonState.STOPPING) {
            return stopMessage
        }

        // Still stopping: clear the playback mode of the message
        markPlaybackMode(stopMessage?.id, PlaybackMode.NONE)

        try {
            wellaNor.messageRecorder?.let {
                it.stopRecording()
            }
            talkingState = TalkingState(TalkingButtonState.IDLE)
        }
        catch (e: Exception)
        {
        }
        return stopMessage
    }


    /**
     * Returns true without a request when credentials already exist. Otherwise it posts the
     * organisation id and succeeds only if the response holds a MobileUser whose parsed details
     * include both a PTT user id and a password. Those details are then stored through
     * setUserDetails. A missing coroutine gives a null retcode, and registration fails.
     */
    suspend fun registerPtt(context: Context): Boolean {
        val configStore = ConfigurationStore.instance
        val userDetailsEntry = configStore.userDetails

        // Does the client have all it needs to be registered with the server
        val userRegisteredInPtt = pttIsRegisteredInTheServer()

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

        val retcode = coroutine?.withContext {
            postRegistration(
                uri = url,
                body = params)
        }

        if (retcode != null && retcode.isSuccess) {
            val data = retcode.data
            // A body that is empty or the literal text null counts as no registration data.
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
                            configStore.setUserDetails(context, userDetailsEntry, true)
                            Log.d("PttModel", "Registration succeeds")
                            return true
                        }
                    }
            }
        }
        Log.d(
            "PttModel",
            "Registration fails,\nexception=${retcode?.exception},\nretcode=${retcode?.data}\nuserDetailsFromJson valid=${userDetailsEntry.isValid}"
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
        // A channel without an id yields null instead of an empty result.
        val channelId = channel?.id ?: return null
        // The sentinel becomes the id of the last message already merged for this channel. For
        // another channel, or with nothing loaded, it becomes null.
        val messageId = if (beforeId == "__Earliest__") {
            // Continue before the last message already loaded
            lastMessageResult?.takeIf { it.channelId == channelId }?.messages?.lastOrNull()?.id
        } else {
            beforeId
        }

        try {
            // Switching channels discards the previous result, so messages from two channels never
            // mix.
            if (lastMessageResult?.channelId != channelId) {
                // Start off for a new channel
                lastMessageResult = MessagesResult(channelId)
            }
            // Without the shared coroutine nothing is fetched, and the existing result is returned
            // unchanged.
            val messages = coroutine?.withContext {
                fetchMessages(channel, messageId, readMaxItems)
            } ?: emptyList()
            lastMessageResult?.merge(messages)
        } catch (e: Exception) {
            Log.d("PttModel", "GetMessages: Error $e")
        }
        return lastMessageResult
    }

    /**
     * Only DISCONNECTED and CONNECTED reach the registrar, as false and true. Errors arrive as a
     * null state with the exception. Without a client nothing is installed.
     */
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
                    connectionRegistrar.callWith(ConnectionEvent(null, e))
                }
            })
        }
    }



    /**
     * The same userEventListener serves both channel-user and channel events. The recorder
     * listener gets the application context, so the reference it holds is not an activity.
     */
    fun setPlayerAndRecorderListeners(context: Context) {
        val appContext = context.applicationContext

        safeVlInstance()?.let {
            // Set the users listener
            it.setChannelUserEventListener(userEventListener)
            it.setChannelEventListener(userEventListener)
            it.messagePlayer.setPlayerEventListener(playerListener)

            it.messageRecorder.setRecorderEventListener(
                recorderListener.setContext(appContext)
            )
        }
    }

    // Replaces all listeners with dummy ones
    private fun deletePlayerAndRecorderListeners() {
        // Dummy listeners replace the model's own, so the client no longer calls into a model that
        // is being shut down.
        safeVlInstance()?.let {
            it.setUserEventListener(PttDummyListener())
            it.setChannelEventListener(PttDummyListener())
            it.messagePlayer.setPlayerEventListener(PttDummyListener())
            it.messageRecorder.setRecorderEventListener(PttDummyListener())
        }
    }

    // Registers a handler called with the previous and the new current channel; returns its key
    fun setCurrentChannelListener(handler: (CurrentChannel?, CurrentChannel?) -> Unit): String {
        // The returned key is what removeCurrentChannelListener takes.
        return channelCaller.register(handler)
    }

    fun removeCurrentChannelListener(key: String) {
        channelCaller.unregister(key)
    }

    /**
     * Passes the previous and the new current channel to every handler registered with
     * channelCaller.
     */
    internal fun callOnCurrentChannelListener(fromChannel: CurrentChannel, toChannel: CurrentChannel) {
        channelCaller.call(fromChannel, toChannel)
    }

    /**
     * A null id is ignored. NONE deletes the entry; any other mode stores it with the current
     * time, replacing an earlier mode for the same id.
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

    /**
     * A message without an entry, or a null id, reads as NONE.
     */
    fun messageIdPlayingFrom(id: String?): PlaybackMode {
        if (id != null) {
            recentMessages[id]?.playbackMode?.let { return it }
        }
        return PlaybackMode.NONE
    }

    /**
     * Voice messages that have been posted but not yet updated, removed or finished playing.
     */
    fun currentlyPlayedMessages(): List<WellaNorMessage> = wellaNorMessageEventRegistrar
        .liveMessagesLedger.values.filter { it.type == "voice" }

    /**
     * Gives access to the registrar without installing it on the client; registerForMessageEvents
     * also installs it.
     */
    fun messagesRegistrar(): StrongRegistrar<WellaNorMessageEventListener> = wellaNorMessageEventRegistrar

    /**
     * Makes the registrar the client's message listener, so its ledger and forwarding see SDK
     * events. Without a client only the registrar is returned.
     */
    internal fun registerForMessageEvents(): StrongRegistrar<WellaNorMessageEventListener> =
        wellaNorMessageEventRegistrar.apply {
            safeVlInstance()?.setMessageEventListener(this)
        }

    fun streamChangeRegistrar() = onStreamChangeRegistrar

    /**
     * An empty text fails at once on the caller's thread. Otherwise the post runs on a job, and
     * onDone is called from that job: false when no channel is selected or the post throws.
     */
    fun sendTextMessage(message: String, onDone: (Boolean) -> Unit) {
        if (message.isEmpty()) {
            onDone(false)
            return
        }

        JobManager.submit {
            try {
                val channel = currentChannel.vlChannel
                if (channel != null) channel.postMessage(message)
                onDone(channel != null)
            } catch (e: Exception) {
                Log.d("PttModel", "Cannot send message because $e")
                onDone(false)
            }
        }

    }

    /**
     * Only a message whose completed flag is set is stopped; a message without that flag keeps
     * playing.
     */
    fun stopReplaying() {
        safeVlInstance()?.messagePlayer?.run {
            activeMessage?.takeIf { it.completed }?.let {
                stop()
            }
        }
    }

    /**
     * Leaving a channel removes it from the cache; if it was the current channel, the first
     * remaining cached channel becomes current, and with none left the current channel is kept.
     * Any other event invalidates the cache and rereads the channel list on the shared coroutine.
     */
    private fun onUserEvent(
        what: UserEventListener.Type,
        channel: WellaNorChannel?,
        user: WellaNorUser?
    ) {
        // Leaving a channel is handled locally; any other event re-reads the channel list
        val handled = when (what) {
            UserEventListener.Type.I_LEFT_CHANNEL -> {
                rawChannelCache.deleteChannel(channel)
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
        coroutine?.launch {
            getGroupChannels(forceRead = true)
        }
    }

    /**
     * Replaces any previous choice, so only the last channel given stays silenced.
     */
    fun turnOffNotificationsForChannel(channelId: String?) {
        this.turnOffNotificationsForChannel = channelId
    }

    /**
     * Every channel except the one turned off shows notifications.
     */
    fun shouldDisplayNotificationForChannel(channelId: String): Boolean {
        return turnOffNotificationsForChannel != channelId
    }

    /**
     * A model that is NOT_INITIALISED or in ERROR is initialised first, even without registration.
     * Without a session it registers and then logs in. With forceReLogin it logs out, logs in and
     * rereads the group channels, and this path gives false when the shared coroutine is absent.
     * Otherwise the session counts as fixed.
     */
    suspend fun fixLogin(ctx: Context, forceReLogin: Boolean = false): Boolean {
        val context = ctx.applicationContext
        setContext(context)
        Log.v("PttModel", "Fixing the login. ForceLogout = $forceReLogin")

        if (state.get() in arrayOf(State.NOT_INITIALISED, State.ERROR)) {
            init(context, true)
        }

        return if (!isAlreadyLoggedIn()) {
            registerPtt(context).takeIf { it }?.let {
                login()
            } ?: false
        } else if (forceReLogin) {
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

    /**
     * Logs the client out so that a following login starts a new session. A failed logout is
     * only logged.
     */
    private fun logout() {
        try {
            safeVlInstance()?.logout()
        } catch (e: Exception) {
            Log.w("PttModel", "Logout fails on $e")
        }
    }

    /**
     * Only an incident stream whose channel query data marks it archived is read-only; chats and
     * groups never are.
     */
    val isReadOnlySession: Boolean
        get() = ((currentChannel.associatedChat as? PttIncidentDescriptor)?.channelQueryDesc?.isArchived) == true

}
