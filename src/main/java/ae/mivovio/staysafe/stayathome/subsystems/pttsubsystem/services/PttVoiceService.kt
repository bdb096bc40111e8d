/*
 * Hosts push-to-talk messaging on the WellaNor SDK as a sticky Android service that callers bind
 * to in-process through LocalBinder and then drive with startPttSequence and shutdown.
 * startPttSequence runs one setup pass at a time on a background coroutine, guarded by
 * setupSpinLock. The pass makes sure the client exists, gets a push token from a secondary
 * Firebase app, registers event listeners, and then registers and logs in through PttModel.
 * Incoming messages are broadcast inside the app, then played or shown as notifications depending
 * on mute flags, panic state and whether the user is speaking. shutdown and onDestroy log the
 * client out and reset it.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.services

import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttBeepSounds
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.assets.AssetUtils
import ae.mivovio.staysafe.stayathome.utils.build_properties.Meta
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchAsync
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.coroutines.safeResume
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorChannelUser
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorNotificationToken
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.suspendCoroutine

class PttVoiceService : Service() {

  private val mBinder: IBinder = LocalBinder()

  // Registered Message Event listener handle.
  private var messageEventRegistrarHandle: String = "WellaNorServiceHandle"

  /**
   * True while a setup pass owns the service: startPttSequence sets it and clears it when the pass
   * ends, and onDestroy holds it during teardown so that a start request arriving then returns at
   * once; onCreate clears it before its first use.
   */
  private val setupSpinLock = AtomicBoolean(false)

  /**
   * Created in onCreate, then shut down and set to null in onDestroy, so callers use ?. and a
   * message that arrives after teardown plays no beep.
   */
  var pttBeepSounds: PttBeepSounds? = null

  /**
   * onDestroy runs shutdownVL again after stopSelf; the isInitialized check makes that second call
   * do nothing once Reset has run.
   */
  fun shutdown() {
    shutdownVL()

    stopSelf()
  }

  /**
   * Logout comes before Reset while the instance still exists; any exception is swallowed so that
   * teardown always goes on to stopSelf or super.onDestroy.
   */
  private fun shutdownVL() {
    try {
      if (WellaNorClient.isInitialized()) {
        WellaNorClient.getInstance().logout()

        WellaNorClient.Reset()
      }
    } catch (ex: Exception) {
      // ignored
    }
  }

  override fun onBind(intent: Intent): IBinder? {
    return mBinder
  }

  override fun onCreate() {
    super.onCreate()

    Log.d(LOG_TAG, "WellaNorService started")

    pttBeepSounds = PttBeepSounds(this)

    // Only instantiates the client here; registration and login wait for startPttSequence. A null
    // result stops the service right after it is created.
    launchUI {
      setupSpinLock.set(false)

      val isInit = PttModel.makeSureVlInstantiated(this@PttVoiceService)

      // If WellaNor cannot be instantiated, the service stops itself.
      if (isInit == null) {
        this@PttVoiceService.stopSelf()
      }
    }
  }

  override fun onDestroy() {
    // Raising the flag during teardown makes concurrent startPttSequence calls fail their
    // compareAndSet and return without starting a pass.
    setupSpinLock.set(true)

    shutdownVL()

    super.onDestroy()

    pttBeepSounds?.shutdown()

    pttBeepSounds = null

    setupSpinLock.set(false)

    Log.v(LOG_TAG, "WellaNorService destroyed")
  }

  /**
   * compareAndSet returns true only when the flag was false and is now set, so a second call made
   * while a pass is running returns here without effect.
   */
  fun startPttSequence() {
    val isBlocked = setupSpinLock.compareAndSet(false, true)

    if (!isBlocked) {
      return
    }

    // The flag is cleared after the try/catch, so a pass that throws still frees the service for
    // the next start request.
    launchAsync {
      try {
        pttSequenceInternal()
      } catch (ex: Exception) {
        Log.e(LOG_TAG, "PTT init sequence fails on $ex")
      }

      setupSpinLock.set(false)
    }
  }

  /**
   * Each step gates the next: client instance, Firebase credentials, secondary app, token,
   * listeners, registerPtt, then login. A missing instance, missing credentials or failed
   * registration ends the pass early, while a missing token only skips token registration.
   */
  private suspend fun pttSequenceInternal() {
    Log.v(LOG_TAG, "Starting PTT sequence")

    val isInit = PttModel.makeSureVlInstantiated(this@PttVoiceService)

    if (isInit == null) {
      return
    }

    val generalCfg = ConfigurationStore.instance.generalCfg


    // The elvis operator falls back to the manifest meta-data only when the config value is null,
    // so a blank config value such as "" is kept and later fails the blank check below.
    var appId = generalCfg.get(GeneralData.Keys.VOICE_LAYER_FIREBASE_APP_ID)
      ?: Meta(this).getString("app_voice_layer_firebase_app_id")

    var apiKey = generalCfg.get(GeneralData.Keys.VOICE_LAYER_FIREBASE_API_KEY)
      ?: Meta(this).getString("app_voice_layer_firebase_api_key")

    // Either value being null or blank ends the pass before any Firebase app is created; the log
    // line substitutes placeholder text for the missing parts.
    val noAppIdOrApiKey = appId.isNullOrBlank() || apiKey.isNullOrBlank()

    if (noAppIdOrApiKey) {
      val safeAppId = appId.orIfNullOrEmpty("empty FB appId,")
      val safeKey = apiKey.orIfNullOrEmpty("empty API Key")

      Log.w(LOG_TAG, "Cannot register firebase for VL with: $safeAppId $safeKey")

      return
    }

    Log.v(LOG_TAG, "Registering PTT")

    val options = FirebaseOptions.Builder()
      .setApplicationId(appId!!)
      .setApiKey(apiKey!!)
      .build()

    // If PttModel.coroutine is null the block never runs and instanceId stays null, which then
    // leads to a null token.
    val instanceId = PttModel.coroutine?.withContext {
      var firebase: FirebaseApp? = null

      try {
        // An app with this name is reused when present, because Firebase refuses to initialize two
        // apps under the same name.
        val exists = FirebaseApp.getApps(this@PttVoiceService).firstOrNull { item -> item.name == FB_PTT_APP_NAME }

        firebase = exists

        if (firebase == null) {
          FirebaseApp.initializeApp(this@PttVoiceService, options, FB_PTT_APP_NAME)

          firebase = FirebaseApp.getInstance(FB_PTT_APP_NAME)
        }
      } catch (ex: Exception) {
        // Any setup failure is turned into a null app, so the pass goes on without a token.
        Log.w(LOG_TAG, "Failed to initialise FB app: $ex")

        firebase = null
      }

      // The instance ID is bound to the secondary app, so the token comes from the WellaNor
      // project and not from the default app.
      return@withContext firebase?.let { FirebaseInstanceId.getInstance(it) }
    }

    // Obtain the Firebase registration token of the secondary app.
    val token = suspendCoroutine<String?> { coroutine ->
      val task = instanceId?.instanceId?.addOnSuccessListener { data ->
        safeResume(coroutine, data?.token)
      }?.addOnFailureListener {
        Log.w(LOG_TAG, "Token for FB fails: $it")

        safeResume(coroutine, null)
      }

      // With no instance ID no listener was attached, so the coroutine is resumed with null here
      // to keep it from suspending forever.
      if (task == null) {
        safeResume(coroutine, null)

        return@suspendCoroutine
      }

      // A task that has already completed may have been handled by its listener too, so more than
      // one path can try to resume; every resume goes through safeResume.
      if (task.isSuccessful) {
        safeResume(coroutine, task.result?.token)
      }
    }

    Log.v(LOG_TAG, "Token from Firebase valid=${!token.isNullOrBlank()}")

    // Without a token the pass still goes on to register and log in; only the push token
    // registration is skipped.
    if (!token.isNullOrEmpty()) {
      val reg = WellaNorNotificationToken(token)

      PttModel.registerFirebaseToken(reg)
    }

    Log.d(LOG_TAG, "Bound and starting")

    val model = PttModel.instance

    // Register message event listener

    setMessageEventListener()
    setChannelEventListener()
    setChannelUserEventListener()

    model.setPlayerAndRecorderListeners(this)
    model.setConnectionListener()

    // An existing session is only marked as logged in; registerPtt and login below still run in
    // both cases.
    if (model.isAlreadyLoggedIn()) {
      Log.d(LOG_TAG, "Already logged in")

      model.markLoggedIn(true)
    } else {
      Log.d(LOG_TAG, "Should log in")
    }

    val ok = Retry.untilSuccess {
      model.registerPtt(this)
    }

    // A failed registration marks the model logged out and skips login entirely.
    if (!ok) {
      model.markLoggedIn(false)

      Log.w(LOG_TAG, "NOT REGISTERED!")

      return
    }

    val isLoggedIn = Retry.untilSuccess {
      model.setContext(this).login()
    }

    // Only the failure case changes the login mark here; nothing in this method sets it to true
    // after a successful login.
    if (!isLoggedIn) {
      Log.w(LOG_TAG, "NOT LOGGED IN!")

      model.markLoggedIn(false)
    }
  }

  /**
   * A null intent is allowed because a START_STICKY restart can deliver the command without one.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    // Ask the system to recreate the service if it gets killed.
    return START_STICKY
  }

  private fun setMessageEventListener() {

    // Register "Message Event Listener" in order to listen incoming voice / text message events.
    val singleton = PttModel.instance

    // The handle returned by register replaces the default value of the field.
    messageEventRegistrarHandle =
      singleton.registerForMessageEvents().register(object : WellaNorMessageEventListener {
        override fun onMessagePosted(wellaNorMessage: WellaNorMessage) {
          Log.d(LOG_TAG, "Message Posted")

          val intent = Intent("io.wellanor.voicelayersdksample.intent.MESSAGE_POST")
          // Setting the package limits the broadcast to receivers inside this app.
          intent.setPackage(packageName)
          val extras = Bundle()
          extras.putParcelable("message", wellaNorMessage)
          intent.putExtras(extras)

          sendBroadcast(intent)

          // The channel's mute status is unpacked into the voice flag and the text flag, in that
          // order.
          val audioMuteStatus = singleton.mutes.get(wellaNorMessage.channelId)

          val (muteVoice, muteText) = audioMuteStatus
          val channelName = wellaNorMessage.channel.name
          val channelUniqueId = wellaNorMessage.channel.id

          val panic = PanicModel.getInstance(this@PttVoiceService)
          val isInPanic = (panic?.isInPanic == true)

          // The broadcast has already gone out at this point; only sound, playback and
          // notifications are held back for a user in panic without PTT-in-SOS permission.
          if (isInPanic && !PermissionProfileResolver().isAllowedToUsePttInSos()) {
            // If a User is not allowed to utilise PTT service in OnSOS status, it should not be able to playback voice messages or show message notifications.
            Log.v(LOG_TAG, "If a user is not allowed to use PTT in SOS - they can't listen to messages")

            return
          }

          // The incoming tone URI is resolved once and passed to the notification for both voice
          // and text messages.
          val uri = AssetUtils.cachedUriFromAssetPath(this@PttVoiceService, PttBeepSounds.ringtonePath(PttBeepSounds.ToneType.INCOMING))

          if (wellaNorMessage.type == "voice") {
            val player = WellaNorClient.getInstance().messagePlayer

            // Voice plays only when it is unmuted, the user is not speaking, and it is not from
            // another channel during panic; for example, in panic on channel A, a message from B
            // is not played.
            val shouldPresentMessage = !muteVoice && !singleton.amISpeaking() && !foreignChannelInPanic(isInPanic, channelUniqueId)

            if (shouldPresentMessage) {
              Log.d(LOG_TAG, "playing ${wellaNorMessage.id}")

              // The message is marked LIVE before playback is queued on JobManager, and the
              // notification is posted on the main thread.
              singleton.markPlaybackMode(wellaNorMessage.id, PttModel.PlaybackMode.LIVE)

              pttBeepSounds?.play(PttBeepSounds.ToneType.INCOMING)

              JobManager.submit {
                player.playMessage(wellaNorMessage)
              }

              // Display notification bubble for the incoming channel's message.
              val channelId = wellaNorMessage.channelId

              if (singleton.shouldDisplayNotificationForChannel(channelId)) {
                JobManager.postMain {
                  val notificationsWrapper = NotificationsWrapper(this@PttVoiceService)

                  notificationsWrapper.showVLMessage(channelName, channelUniqueId, null, NotificationsWrapper.VLMessageKind.VOICE, uri)
                }
              }
            } else {
              Log.d(LOG_TAG, "NOT playing ${wellaNorMessage.id}")
            }
          } else if (wellaNorMessage.type == "text") {
            // Unlike voice, any text message is held back during panic, even one from the current
            // channel.
            val shouldPresentMessage = !muteText && !isInPanic

            if (shouldPresentMessage) {
              Log.d(LOG_TAG, "Showing text ${wellaNorMessage.id}")

              AlertModel.getInstance().ding(AlertSoundType.NEW_MESSAGE)

              // Display notification bubble for the incoming channel's message.
              val channelId = wellaNorMessage.channelId

              if (singleton.shouldDisplayNotificationForChannel(channelId)) {
                JobManager.postMain {
                  val notificationsWrapper = NotificationsWrapper(this@PttVoiceService)

                  notificationsWrapper.showVLMessage(channelName, channelUniqueId, wellaNorMessage.data?.text, NotificationsWrapper.VLMessageKind.TEXT, uri)
                }
              }
            } else {
              Log.d(LOG_TAG, "NOT Showing text ${wellaNorMessage.id}")
            }
          }
        }

        override fun onMessageUpdated(wellaNorMessage: WellaNorMessage) {
          Log.d(LOG_TAG, "Message updated")
        }

        override fun onMessageRemoved(s: String, wellaNorChannel: WellaNorChannel) {
          Log.d(LOG_TAG, "Message deleted")
        }

        override fun onMessageReuploaded(message: WellaNorMessage) {
          Log.d(LOG_TAG, "Message reuploaded")
        }

        override fun onMissedMessagesRetrieved(messages: Map<WellaNorChannel, List<WellaNorMessage>>) {
          Log.d(LOG_TAG, "Missed messages received.")
        }
      })


  }

  // On panic, if voice or text notification received from a different channel other than current channel
  // mute it. Other current channel notification should be arriving still.
  fun foreignChannelInPanic(isInPanic: Boolean, incomingMessageChannelId: String): Boolean {
    // Example: with isInPanic true, a current channel "A" and an incoming "B", this returns true;
    // outside panic it is always false.
    return isInPanic && PttModel.instance.currentChannel.id != incomingMessageChannelId
  }

  /**
   * Every handler here only logs the event.
   */
  private fun setChannelEventListener() {
    WellaNorClient.getInstance().setChannelEventListener(object : WellaNorChannelEventListener {
      override fun onInvitationReceivedForChannel(channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onInvitationReceivedForChannel")
      }

      override fun onRequestedInvitationForChannel(channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onRequestedInvitationForChannel")
      }

      override fun onLeftChannel(channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onLeftChannel")
      }

      override fun onJoinedChannel(channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onJoinedChannel")
      }

      override fun onChannelUpdated(channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onChannelUpdated")
      }
    })
  }

  /**
   * Every handler here only logs; no channel membership state is changed.
   */
  private fun setChannelUserEventListener() {
    WellaNorClient.getInstance().setChannelUserEventListener(object : WellaNorChannelUsersEventListener {
      override fun onUserJoinedChannel(user: WellaNorChannelUser, channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onUserJoinedChannel")
      }

      override fun onUserLeftChannel(user: WellaNorChannelUser, channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onUserLeftChannel")
      }

      override fun onUserInvitedToChannel(user: WellaNorChannelUser, channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onUserInvitedToChannel")
      }

      override fun onUserRequestedToJoinChannel(user: WellaNorChannelUser, channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onUserRequestedToJoinChannel")
      }

      override fun onUserUpdatedInChannel(user: WellaNorChannelUser, channel: WellaNorChannel) {
        Log.d(LOG_TAG, "onUserUpdatedInChannel")
      }
    })
  }

  companion object {
    private const val LOG_TAG = "PttVoiceService"

    /**
     * The name keeps the PTT Firebase app apart from the app's default Firebase instance, and is
     * used both to look up the app and to create it.
     */
    private const val FB_PTT_APP_NAME = "PttFbSecondary"
  }

  /**
   * Class used for the client Binder. Because we know this service always runs in the same process as its clients,
   * we don't need to deal with IPC.
   */
  inner class LocalBinder : Binder() {
    /**
     * Returns the running service itself, so bound callers call its methods directly.
     */
    val service: PttVoiceService
      get() = this@PttVoiceService
  }
}
