/*
 * Lets the button on a headset or plain headphones toggle push-to-talk. initByModel registers one
 * listener with the PTT model's lifecycle, and each lifecycle event turns the feature on or off.
 * Turning it on stores the choice in Prefs, creates or reuses a shared media session that claims
 * media buttons, and plays a brief audio track. Button events reach onMediaButton through the
 * session callback or through this receiver, and only a released hook key toggles talking. The
 * companion holds the registration handle and the session, so every instance and call shares them.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Is capable of controlling the Ptt functionality by the button of a headset or simple headphones.
 */
class PttHeadphoneSupportMechanism : BroadcastReceiver() {

	/**
	 * A null context drops the event. abortBroadcast keeps an ordered broadcast from reaching
	 * receivers after this one.
	 */
	override fun onReceive(context: Context?, intent: Intent?) {
		context?.let {
			abortBroadcast()
			onMediaButton(intent, context)
		}
	}

	companion object {
		private var shellHandle = ""

		/**
		 * A non-blank handle means the listener is already registered, so repeated calls do not
		 * add another one.
		 */
		fun initByModel(context: Context) {
			if (shellHandle.isNotBlank())
				return
			shellHandle = PttModel.lifeCycleHandler.register {
				Log.v(LOG_TAG, "LifeCycle trigger from the model: $it")
				if (isGenerallyEnabled()) {
					// The feature becomes active only when the lifecycle is active and the stored
					// preference is true. Any other case runs deactivate.
					setActiveOrInactive(context, it.isActive && shouldBeActive(context))
				}
			}
		}

		fun isGenerallyEnabled() = true

		private const val LOG_TAG = "PttHeadphoneSupport"
		private const val SHOULD_BE_ACTIVE_PREF_KEY = "HeadphoneTapForPtt"

		/**
		 * Null while the feature is inactive. initMediaSession reuses it if present, and
		 * deactivate clears it.
		 */
		var mediaSessionStorage: MediaSessionCompat? = null

		fun shouldBeActive(context: Context) = Prefs.read(context, SHOULD_BE_ACTIVE_PREF_KEY, false)

		fun setActiveOrInactive(context: Context, active: Boolean) {
			if (active)
				activate(context)
			else
				deactivate(context)
		}

		private fun activate(context: Context) {
			launchUI {
				Prefs.write(context, SHOULD_BE_ACTIVE_PREF_KEY, true)
				initMediaSession(context)
				Log.v(LOG_TAG, "Activated")
			}
		}

		private fun deactivate(context: Context) {
			launchUI {
				Prefs.write(context, SHOULD_BE_ACTIVE_PREF_KEY, false)
				// The session is released only if it is still active, but the reference is dropped
				// either way.
				mediaSessionStorage?.let {
					if (it.isActive) {
						it.isActive = false
						it.release()
					}
					mediaSessionStorage = null
				}
				Log.v(LOG_TAG, "Deactivated")
			}
		}

		private class MediaSessionCallback(val context: Context) : MediaSessionCompat.Callback() {
			override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
				Log.e(LOG_TAG, "Media button $mediaButtonIntent with extras ${mediaButtonIntent.extras?.keySet()?.joinToString("\n") { it + ": " + mediaButtonIntent.extras!![it] }}")
				onMediaButton(mediaButtonIntent, context)
				// Returning true reports the button event as handled by this session.
				return true
			}
		}

		/**
		 * Starts the app's own media session, so that media button events are delivered to this BroadcastReceiver.
		 */
		suspend fun initMediaSession(ctx: Context) {
			// The application context is used so that the session and pending intent do not keep
			// the caller's context.
			ctx.applicationContext.let { context ->
				mediaSessionStorage = (mediaSessionStorage
						?: MediaSessionCompat(context, context.packageName)).apply {
					setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS)
					isActive = true
					setCallback(MediaSessionCallback(context))

					addOnActiveChangeListener(object : MediaSessionCompat.OnActiveChangeListener {
						override fun onActiveChanged() {
							Log.e(LOG_TAG, "Active change ${this@apply.isActive}")
						}
					})

					// The explicit intent targets this receiver. Request code 10 with
					// FLAG_UPDATE_CURRENT makes repeated calls update the same pending intent.
					setMediaButtonReceiver(
							PendingIntent.getBroadcast(
									context,
									10,
									Intent(context, PttHeadphoneSupportMechanism::class.java).setAction(Intent.ACTION_MEDIA_BUTTON),
									PendingIntent.FLAG_UPDATE_CURRENT
							)
					)
				}

				// plays an empty audio track for a second
				val sampleRate = 8000
				// playDurationMs is passed to delay as milliseconds, so 1000 keeps the silent track
				// playing for one second whatever sampleRate is. Android sends media buttons to
				// the session that last played audio, which this playback makes ours.
				val playDurationMs = 1000L
				val channel = AudioFormat.CHANNEL_OUT_STEREO
				val encoding = AudioFormat.ENCODING_PCM_16BIT
				val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, encoding)
				AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, encoding, bufferSize, AudioTrack.MODE_STREAM).apply {
					play()
					// delay suspends rather than blocks, so the UI coroutine stays free during the
					// second of playback.
					delay(playDurationMs)
					stop()
					release()
				}
			}
		}

		private fun togglePtt() {
			launchUI {
				PttModel.instance.let {
					if (!it.amISpeaking()) {
						// Starting is limited to 60000 ms. On timeout the result is null and
						// nothing further happens.
						withTimeoutOrNull(60000L) {
							it.startTalking()
						}
					} else {
						it.stopTalking()
						// The finished-talking tone is awaited after talking stops.
						it.beepPlayer?.suspendingPlay(PttBeepSounds.ToneType.FINISHED_TALKING)
					}
				}
			}
		}

		private fun onMediaButton(intent: Intent?, context: Context) {
			Log.v(LOG_TAG, "Media action = ${intent?.action} payload:\n${intent?.extras?.let { bundle -> bundle.keySet()?.joinToString("\n") { it + " -> " + bundle[it] } }}").let {
				val event = intent?.getParcelableExtra(Intent.EXTRA_KEY_EVENT) as KeyEvent
				// only the release of a key is handled
				if (event.action == KeyEvent.ACTION_UP) {
					// Example: releasing the hook key while not speaking starts talking, and
					// releasing it again stops talking. Next and previous keys are only logged,
					// and other keys are ignored.
					when (event.keyCode) {
						KeyEvent.KEYCODE_HEADSETHOOK -> if (shouldBeActive(context)) {
							togglePtt()
						}
						KeyEvent.KEYCODE_MEDIA_NEXT -> Log.v(LOG_TAG, "Next Pressed")
						KeyEvent.KEYCODE_MEDIA_PREVIOUS -> Log.v(LOG_TAG, "Previous pressed")
					}
				}
			}
		}
	}
}
