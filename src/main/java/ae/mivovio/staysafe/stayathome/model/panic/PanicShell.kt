/*
 * Ties the panic state machine to video recording and emergency dialing as a single shared
 * instance. Construction registers listeners with VideoStateMachine and PanicModel, and a network
 * callback with CommunicationMonitor. Every automatic video start goes through shouldStartVideo,
 * and retries come from regaining server reachability or from a video error state. Panic
 * transitions drive dialing, PTT login and stopping the video. Dialing happens at most once per
 * SOS, tracked by an atomic flag. The state these paths share is userWantsVideoOn, that dial flag
 * and a weak reference to the visible PanicActivity.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.PanicActivity
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Activity
import android.content.Context
import android.os.Bundle

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("MemberVisibilityCanBePrivate")
class PanicShell private constructor(context: Context) {
	
	@Suppress("ObjectLiteralToLambda")
	companion object {
		
		private const val LOG_TAG = "PanicShell"
		
		private var instance: PanicShell? = null
		
		/**
		 * Only the first caller's context is used to build the shell; contexts passed on later
		 * calls are ignored.
		 */
		@Synchronized
		fun getInstance(context: Context): PanicShell {
			if(instance == null) {
				instance = PanicShell(context)
			}
			return instance!!
		}
		
		/**
		 * Only the network callback is unregistered here; the video and panic listeners stay
		 * registered but return early once the instance no longer points to this shell.
		 */
		@Synchronized
		fun shutdown() {
			CommunicationMonitor.unregister(instance?.communicationCbRef)
			instance = null
		}
		
	}

	// Properties
	
	private val contextRef = WeakReference(context.applicationContext)
	/**
	 * Null once the application context has been collected, so callers that use it bail out or
	 * skip work.
	 */
	val context get() = contextRef.get()
	private val videoFacade = VideoFacade()
	private val onVideoStateChange = OnVideoStateChange()
	private val onPanicStateChange = OnPanicStateChange()
	/**
	 * Set by whichever dial path runs first and reset only when the panic state returns to
	 * ROUTINE.
	 */
	private var alreadyDialedForThisSosCall = AtomicBoolean(false)
	private var communicationCbRef: CommunicationMonitor.NetworkEvents? = null
	
	/**
	 * Sticky flag: startVideoIfNeeded can only set it, stopVideoRecording clears it only for user
	 * commands, and onPanicStart overwrites it from the profile.
	 */
	private var userWantsVideoOn = false
	
	/**
	 * This will be WeakRef'ed from the PanicActivity
	 */
	var panicActivityContext = WeakReference<Activity>(null)
	
	
	// Init
	
	init {
		// Register into video events
		VideoStateMachine.register(onVideoStateChange)

		// Register into panic events
		PanicModel.getInstance(context)?.apply {
			addOnStateChange(onPanicStateChange)
			// If the model is already in panic when the shell is built, no state change will fire
			// for it, so the panic start runs here.
			if(isInPanic)
				onPanicStart()
		}
		
		// Event listener - re-attempt to start video when coming back online
		@Suppress("ObjectLiteralToLambda")
		launchUI {
			communicationCbRef = object : CommunicationMonitor.NetworkEvents {
				override fun onNetworkConnectivityChange(status : ConnectivityStatus) {
					if(status == ConnectivityStatus.SERVER_REACHABLE)
						startVideoIfNeeded(false)
				}
			}
			// Retry the registration every 10 seconds until it succeeds
			while(!CommunicationMonitor.register(communicationCbRef))
				delay(10000)
		}
	}
	
	
	// Functions
	
	fun isIdle(): Boolean {
		// With no PanicModel instance this reports idle; otherwise it is idle only in ROUTINE.
		return PanicModel.instanceWithoutInit?.state?.let {
			return (it == PanicState.ROUTINE)
		}?:true
	}
	
	fun shouldStartVideo(stageName: String): Boolean {
		// All four conditions must hold. For example, if the user wants video but the server is
		// unreachable, it logs "Server is reachable" and returns false.
		val toStartVideo = listOf<Pair<String, Boolean>>(
			Pair("User wants video", userWantsVideoOn),
			Pair("Video state allows", VideoStateMachine.isInStartableState()),
			Pair("In panic", (PanicModel.instanceWithoutInit?.isInPanic == true)),
			Pair("Server is reachable", CommunicationMonitor.isServerReachable()),
		)
		val fails = toStartVideo.filter { !it.second }
		val passed = fails.isEmpty()
		if (!passed) {
			Log.i(
				LOG_TAG, "Video did not start at $stageName because the following don't hold: ${
					fails.joinToString(", ") { it.first }
				}"
			)
		}
		return passed
	}
	
	fun showPanicMode(activity: Activity, params: Bundle?) {
		val panicActivity = panicActivityContext.get()
		// A new PanicActivity is launched only when none is held alive; the log line below runs
		// either way.
		if((panicActivity == null) || panicActivity.isFinishing || panicActivity.isDestroyed)
			activity.startActivity(PanicActivity.createIntentForPanic(activity, params ?: Bundle(), false))
		Log.d(LOG_TAG, "Engaging SOS activity")
	}
	
	fun startVideoIfNeeded(byUserCommand: Boolean) {
		// Combined with OR so that calls not made by the user never clear an earlier user request.
		userWantsVideoOn = userWantsVideoOn || byUserCommand
		if(shouldStartVideo("startVideoIfNeeded")) {
			Log.v(LOG_TAG, "Starting video")
			if(!startVideo())
				Log.w(LOG_TAG, "Video not started")
		}
	}
	
	fun stopVideoRecording(byUserCommand: Boolean) {
		if(byUserCommand)
			userWantsVideoOn = false
		stopVideo()
	}
	
	fun flipVideoCamera() {
		videoFacade.flipVideoCamera(context)
	}
	
	
	fun initIfNeeded(context: Context) {
		PanicModel.getInstance(context)
	}
	
	fun dial(context: Context) {
		Log.d(LOG_TAG, "Dialing")
		PanicModel.getInstance(context)?.dialEmergencyNumber(context)
	}
	
	private fun startVideo(): Boolean {
		var started = false
		Log.d(LOG_TAG, "StartVideo")
		context?.let { context ->
			val incidentId = PanicModel.getInstance(context)?.sosIncidentId ?: -1
			// A prepared archive is continued rather than starting a fresh recording.
			if((incidentId > 0) && (VideoFacade.state == VideoState.ARCHIVE_READY)) {
				VideoFacade.detachViewFinder(context)
				started = videoFacade.continuePreparedVideoSequence(context, incidentId)
			} else if((incidentId > 0) && VideoStateMachine.isInStartableState()) {
				VideoFacade.detachViewFinder(context)
				started = videoFacade.startVideo(context, incidentId)
			} else if(incidentId < 0) {
				Log.w(LOG_TAG, "Cannot start a video with no incident ID")
			} else {
				Log.w(LOG_TAG, "Unexpected state for starting video")
			}
		}
		return started
	}
	
	private fun stopVideo() {
		Log.d(LOG_TAG, "StopVideo")
		videoFacade.stopVideoIfRunning(context)
	}
	
	/*
	 *
	 * Layer functions
	 *
	 */
	
	/**
	 * This is called if the video record should be auto started
	 */
	private fun onPanicStart() {
		val context = context ?: return
		val stopwatch = Stopwatch()
		// Checked before launching so that no coroutine is started outside panic.
		if((PanicModel.getInstance(context)?.isInPanic != true)) return
		launchUI {
			Log.d(LOG_TAG, "Panic start at ${stopwatch.elapsed()}")
			// Replaces any earlier user choice with the permission profile's auto-start setting.
			userWantsVideoOn = PermissionProfileResolver.shouldAutoStartVideo()
			if(shouldStartVideo("onPanicStart"))
				startVideo()
			Log.d(LOG_TAG, "Video is started ${stopwatch.elapsed()}")
		}
	}
	
	private suspend fun onVideoFailed() {
		// When the server is unreachable nothing is scheduled here; the connectivity callback
		// registered in init restarts video once the server is reachable again.
		if(CommunicationMonitor.isServerReachable())
			// nextLong's upper bound is exclusive, so the wait is 1 to 9 seconds, seeded from the
			// current time.
			Random(TimeCalc.currMs()).nextLong(1, 10).also {
				delay(it * 1000)
			}.let {
				startVideoIfNeeded(false)
			}
	}
	
	
	/**
	 * Keeps a weak reference to the panic activity that is currently shown
	 */
	fun reportPanicActivityIsUp(panicActivity: Activity) {
		Log.v(LOG_TAG, "Panic Activity reported up")
		panicActivityContext = WeakReference(panicActivity)
		
	}
	
	/**
	 * Indicates that the activity is gone - so no need to keep the reference
	 */
	fun reportPanicActivityIsDown() {
		Log.v(LOG_TAG, "Panic Activity reported down")
		panicActivityContext.clear()
	}
	
	
	/*
	 * Classes
	 */
	
	inner class OnVideoStateChange : VideoStateMachine.VideoStateListener {
		
		// Callback fired when there is a change to the state
		override fun onStateChange(state: VideoState) {
			// Events reaching a shell that was replaced or shut down are ignored.
			if(instance !== this@PanicShell) return
			launchUI {
				if(state == VideoState.SHUTTING_DOWN)
					return@launchUI
				
				// Assert the panic models have been initialized
				val context = context ?: return@launchUI
				// Without a model or with a negative incident ID there is nothing to attach a
				// recording to.
				val incidentId = PanicModel.getInstance(context)?.sosIncidentId ?: return@launchUI
				if(incidentId < 0)
					return@launchUI
				if(shouldStartVideo("OnVideoStateChange::onStateChange")) {
					when(state) {
						VideoState.ARCHIVE_READY -> {
							videoFacade.continuePreparedVideoSequence(context, incidentId)
						}
						VideoState.IDLE          -> {
							videoFacade.startVideo(context, incidentId)
						}
						VideoState.AFTER_ERROR   -> {
							// Retries after a delay, provided the server is reachable.
							onVideoFailed()
						}
						else                     -> {
						}
					}
				}
			}
		}
		
	}
	
	inner class OnPanicStateChange : BasePanicStateListener() {
		override fun onStateChange(oldState: PanicState, newState: PanicState) {
			if(instance !== this@PanicShell) return
			val context = context ?: return
			val appContext = context.applicationContext ?: return
			@Suppress("REDUNDANT_ELSE_IN_WHEN")
			when(newState) {
				PanicState.ROUTINE                    -> {
					panicActivityContext.clear()
					Log.d(LOG_TAG, "OnIdle: From $oldState")
					alreadyDialedForThisSosCall.set(false)
					// Posted so that stopVideo runs on the main thread regardless of which thread
					// delivers the state change.
					JobManager.postMain {		// Stop the video on the main thread
						stopVideo()
					}
				}
				PanicState.PANIC                      -> {
					Log.d(LOG_TAG, "onPanic: From $oldState")
					// Video auto-start runs only when entering PANIC from these four states.
					if((oldState == PanicState.MOVING_TO_PANIC) ||
						   (oldState == PanicState.BRACING_FOR_PANIC) ||
						   (oldState == PanicState.COUNTDOWN) ||
						   (oldState == PanicState.ROUTINE)) {
						onPanicStart()
					}
				}
				PanicState.MOVING_TO_PANIC,
				PanicState.BRACING_FOR_PANIC          -> {
					// compareAndSet ensures that MOVING_TO_PANIC and BRACING_FOR_PANIC together
					// produce a single dial.
					if((!PermissionProfileResolver.skipDialingOnSos()) && alreadyDialedForThisSosCall.compareAndSet(false, true))
						launchUI {
							val currContext =
								withTimeoutOrNull(1000) {
									while(panicActivityContext.get() == null)
										delay(100)
									panicActivityContext.get()
								}?: appContext
							dial(currContext)
						}
				}
				PanicState.COUNTDOWN                  -> {
					// Login to PTT
					launchUI {
						if(PermissionProfileResolver().isAllowedToUsePttInSos())
							// PTT login runs during the countdown only when the profile allows PTT
							// in SOS.
							PttModel.getInstance().fixLogin(appContext, false)
					}
				}
				else                                  -> {}
			}
		}
		
		override fun onSingleFailure(failureCount: Int, boundForState: PanicState) {
			super.onSingleFailure(failureCount, boundForState)
			if(instance !== this@PanicShell) return
			// A failure also dials if neither path has dialed yet for this SOS.
			if(alreadyDialedForThisSosCall.compareAndSet(false, true)) {
				context?.let {
					dial(it)
				}
			}
		}
	}
	
	
}
