package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.typeutils.keysAndValues
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import io.wellanor.wellanorSdk.WellaNorClient
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates
import kotlinx.coroutines.CompletableDeferred

class PttModel private constructor() {

  private enum class State {
    NOT_INITIALISED, INITIALISING, INITIALISED, SHUTTING_DOWN, PENDING_RESTART, ERROR
  }

  internal enum class TalkingButtonState {
    IDLE, STARTING, TALKING, STOPPING
  }

  class BroadcastRegistrar : WeakRegister<BroadcastReceiver>() {
    companion object {
      private const val EVENT = "Broadcast"
    }

    /**
     * Every receiver shares the single EVENT key, so each one gets every forwarded intent.
     * Receivers are held weakly.
     */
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

  class StreamChangeRegistrar : StrongRegistrar<(List<PttStream>) -> Unit>() {
    fun call(desc: List<PttStream>?) {
      // Callbacks run on JobManager, not on the caller's thread; a null list calls no one.
      JobManager.submit {
        desc?.let {
          getCallees().forEach { it(desc) }
        }
      }
    }
  }

  companion object {
    const val EARLIEST_MESSAGE_ID = "__Earliest__"

    private const val LAST_SELECTED_CHANNEL_PREF = "PttLastSelectedChannel"

    private const val LOG_TAG = "PttModel"

    private lateinit var coroutine: Cor

    /**
     * Inspects a channel name to return the channel type and remove "reserved"
     * stuff.
     */
    internal val groupReservedRegex = Regex("^_*(CustomPtt[0-9A-Za-z]*)_(.+)")

    private var pttModel: PttModel? = null

    /**
     * Kept in the companion, so the init state is shared by every PttModel instance.
     */
    private val state = AtomicReference(State.NOT_INITIALISED)

    /**
     * Create at app load. Placing it here permits its life cycle to match that of the app.
     */
    private val lifeCycleHandler = SimpleStrongRegistrar<LifeCycleData>()
  }

  private var lastMessageResult: MessagesResult? = null
  private val debugApi by lazy { DebugPttApi() }
  private var contextRef: WeakReference<Context>? = null

  var nowPlaying: NowSpeaking? = null

  private val serviceHandler = VoiceServiceHandler()

  /**
   * Null until the voice service is bound.
   */
  val beepPlayer: PttBeepSounds? get() =
      serviceHandler.pttVoiceService.takeIf {
          it != null
      }?.pttBeepSounds

  private var talkingState: TalkingState by Delegates.observable(
      TalkingState(TalkingButtonState.IDLE, -1L)
  ) { _, oldValue, newValue ->
    Log.d(LOG_TAG, "Talking state: $oldValue -> $newValue")
  }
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

  val playerListener = PlayerListener()
  val recorderListener = RecorderListener()
  val userEventListener = UserEventListener(this::onUserEvent)

  private val rawChannelCache = RawChannelCache()

  /**
   * Contains all the devices audio manager muting controls.
   */
  val mutes: PttMuteRecords by lazy { PttMuteRecords() }

  /**
   * Notification of login success.
   */
  private val onLogin = SimpleStrongRegistrar<Boolean>()

  private val onTalkingState = arrayListOf<WeakReference<(Boolean, Boolean) -> Unit>>()

  private val onLoginTasks = ConcurrentLinkedQueue<OnLoginTask>()
  private val deferredVlInstance = CompletableDeferred<WellaNorClient>()

  private var currentChannel: CurrentChannel by Delegates.observable(
      CurrentChannel()
  ) { _, oldValue, newValue ->
    Log.d(LOG_TAG, "Current channel: $oldValue -> $newValue")
  }

  private val loginGuard = AtomicBoolean(false)

  /**
   * Callback for connectionEvents.
   */
  private val connectionRegistrar = SimpleStrongRegistrar<ConnectionEvent>()

  private val channelCaller = ChannelCaller()

  /**
   * Forwards message broadcasts to the registered receivers.
   */
  private val messageBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Extras are logged only when both the intent and its extras are non-null.
      Log.d(LOG_TAG, "Message Broadcast Receiver: ${intent?.extras.takeIf {
        intent != null && it != null
      }?.keysAndValues(delim = ",")}"
      )
      broadcastReceiverRegistrar.call(context, intent)
    }
  }

  /**
   * Interact with Groups created from Chat descriptors.
   */
  val adHocGroupsApi: AdHocGroupsApi by lazy { AdHocGroupsApi(rawChannelCache) }
  private val chatEditorApi: GroupEditorApi by lazy { GroupEditorApi(adHocGroupsApi) }

  /**
   * Maintain a list of PttIncidentChannel representing subscribed-to incidents.
   */
  private val incidentChannelsCache = PttIncidentCache()
  /**
   * The cache's listener is registered on first access only, since the lazy block runs once.
   */
  val incidentApi by lazy {
    incidentChannelsCache.also {
      streamChangeRegistrar().register(
          it::incidentChangeListener
      )
    }.let {
      IncidentGroupsApi(it)
    }
  }

  private val mutePlaceHolderApi = MutePlaceholderApi(this)

  /**
   * This is what we're going to hand back as a singleton. So-called.
   */
  suspend fun init(context: Context?, evenIfNotYetRegistered: Boolean): PttModel? {
    // Only the application context is used, and a null context makes init return null.
    val ctx = context?.applicationContext

    return ctx?.let {
      // Returns null when PTT is allowed neither normally nor in SOS.
      if (PermissionProfileResolver().let {
            !it.isAllowedToUsePtt() && !it.isAllowedToUsePttInSos()
          }) return null  // Halt.

      // Create a coroutine scope.
      coroutine = Cor(3, "PttModel")

      // Not registered yet: hand back the instance without starting the service.
      if (!evenIfNotYetRegistered && !pttIsRegisteredInTheServer()) {
        // The state is left untouched here, so a later call with the server registration in place
        // can still run the full init.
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
        return this
      }

      // Record context before starting to init.
      setContext(ctx)

      // Bit of housekeeping. If we have a bound service,
      // then we unbind it first, to make sure it's clean.
      try {
        // Unbinds any earlier connection before a new start; failures here are ignored.
        serviceHandler.connection?.let {
          serviceHandler.pttVoiceService?.unbindService(it)
        }
      }
      catch (e: Exception) {
        // If we get an exception, it's because the VL service wasn't running or bound. This is fine.
      }

      // Launch and connect the VL Service.
      val vlServiceStarter = serviceHandler.startWellaNorService(ctx)

      val messageFilter = IntentFilter( "io.wellanor.voicelayersdksample.intent.MESSAGE_POST")
      // From API 33 the flag is passed so broadcasts from other apps cannot reach this receiver.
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

      // init suspends until the service starter finishes; its result is only logged and does not
      // change the return value.
      Log.v(LOG_TAG, "Init completes. Success = ${vlServiceStarter.await()}")

      this   // ... and hand it back to the caller.
    }
  }

  private var turnOffNotificationsForChannel: String? = null

  fun setContext(context: Context): PttModel = apply {
    this.contextRef = WeakReference(context.applicationContext) // Keep ApplicationContext to prevent context leaking.
  }

}
