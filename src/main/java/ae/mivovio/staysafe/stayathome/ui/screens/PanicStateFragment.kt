/*
 * Runs the active SOS screen, which shows video progress, a push-to-talk zone, GPS and
 * connectivity status, an embedded map and a slide-to-cancel control. onCreateView builds the
 * widgets, adds the map, wires the slider, registers for video changes and starts PTT setup.
 * onViewCreated registers panic-state, call-centre and network listeners, which onDestroyView
 * removes again. Between onResume and onPause a Timer refreshes the screen every ten seconds. The
 * listener inner classes hand each event to a task function through launchUI, and isPaused,
 * isInDialogue and displayState decide which dialogue may open and what the status line says.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.panic.BasePanicStateListener
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.PanicSlider
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.applanga.android.Applanga
import com.skyfishjy.library.RippleBackground

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PanicStateFragment : CustomArgsFragment() {
    /**
     * Registered with PanicModel in onViewCreated and removed in onDestroyView. Each run launches
     * callCentreRunTask with this listener, whose fragment property gives the task access to the
     * screen.
     */
    inner class OnCallCentreListener : Runnable {
        internal val fragment get() = this@PanicStateFragment

        override fun run() {
            launchUI(callCentreRunTask(this))
        }

    }

    private val callCentreDetailsListener = OnCallCentreListener()
    /**
     * Set while the cancel activity or the remotely cancelled alert is open. compareAndSet(false,
     * true) claims it, so a second request does nothing until onActivityResult, closeSosActivity
     * or the paused branch of startRemotelyCancelledDialogue clears it.
     */
    private val isInDialogue = AtomicBoolean(false)

    /**
     * Incremented by onError and reset to 0 by OnNoCameraClicked. setSpinner shows the starting
     * caption while this is 0 or 1 and the retrying caption above that, so after two errors the
     * caption reads retrying.
     */
    internal var videoRetryCounter = 0

    /**
     * With pttUiDryRun true, onPttPressed and onPttReleased only animate and toggle audio and skip
     * startTalking and stopTalking. The debug field uses the default value of false.
     */
    private data class Debug(val pttUiDryRun: Boolean = false)

    /**
     * Looks up every widget once from the inflated panic_state_layout. The results are stored in
     * non-null fields, so the layout must contain all of these ids.
     */
    class Holder(view: View) {
        var videoSpinner: View
        var videoProgressCaption: TextView
        var stopButton: View
        val videoBlock: ViewGroup
        val videoContainer: ViewGroup
        val noVideoContainer: View
        var switchCameraButton: View
        var slider: PanicSlider
        var pttZone: View
        val pttSpinner: ProgressBar
        var pttButton: ImageView
        val pttNumMembers: TextView
        val pttPushToTalkText: TextView
        val pttWhoIsTalking: TextView
        var ripple: RippleBackground
        val gpsStatusIcon: ImageView


        init {
            videoSpinner = view.findViewById(R.id.panicVideoBusyIndicator)
            videoProgressCaption = view.findViewById(R.id.panicVideoProgressText)
            stopButton = view.findViewById(R.id.panicStopCameraButton)
            videoBlock = view.findViewById(R.id.panicVideoContainerFrame)
            videoContainer = view.findViewById(R.id.panicVideoContainer)
            noVideoContainer = view.findViewById(R.id.panicNoVideoContainer)
            switchCameraButton = view.findViewById(R.id.panicSwitchCameraButton)
            slider = view.findViewById(R.id.panicCancelSlider)
            pttZone = view.findViewById(R.id.panicStatePttContainer)
            pttSpinner = view.findViewById(R.id.panicPttZoneProgress)
            pttButton = view.findViewById(R.id.panicStateLayoutMic)
            pttNumMembers = view.findViewById(R.id.panicStatePushToTalkResponders)
            pttPushToTalkText = view.findViewById(R.id.panicStatePushToTalkText)
            pttWhoIsTalking = view.findViewById(R.id.panicStateWhoIsTalking)
            ripple = view.findViewById(R.id.panicPttRippleBackground)
            gpsStatusIcon = view.findViewById(R.id.panicStateGpsStatusIcon)
        }
    }

    /**
     * Created once per fragment, so the same instances are passed to both register and unregister.
     */
    private val onStateChangeListener = OnPanicStateChange()
    private val videoStateListener = OnVideoStateListener()

    /**
     * Forwards a tap to the interaction listener as FLIP_CAMERA_INTERACTION with no payload.
     */
    inner class ToggleCameraListener : View.OnClickListener {
        override fun onClick(v: View) {
            callInteractionListener(FLIP_CAMERA_INTERACTION, null)
        }
    }

    /**
     * Registered with VideoStateMachine in onCreateView and unregistered in onDestroy. Each state
     * change launches onStateChangeTask with the new state.
     */
    inner class OnVideoStateListener : VideoStateMachine.VideoStateListener {
        internal val fragment get() = this@PanicStateFragment

        override fun onStateChange(state: VideoState) {
            launchUI(onStateChangeTask(this, state))
        }
    }

    /** true when this screen is inactive */
    internal var isPaused = true

    /** the view placed in the video container, removed when the screen pauses */
    internal var viewFinder: View? = null

    /**
     * Created in onCreateView, scheduled with UpdateScreenTask in onResume, then cancelled, purged
     * and cleared in onDestroyView.
     */
    private var displayUpdateTimer: Timer? = null

    /** holds a reference to widgets  */
    internal var holder: Holder? = null

    /**
     * Handles only the idle transition and the arrival of an incident id. Each one launches its
     * task with this listener.
     */
    inner class OnPanicStateChange : BasePanicStateListener() {
        internal val fragment get() = this@PanicStateFragment

        override fun onIdle(oldState: PanicState) {
            launchUI(onIdleTask(this))
        }

        override fun sosWithIncidentId(incidentId: Long) {
            launchUI(sosWithIncidentIdTask(this, incidentId))
        }
    }

    /**
     * Returns false until the first onResume, because isPaused starts as true. It is true only
     * while an activity is attached, is not finishing, and the screen is not paused.
     */
    internal fun isWindowActive(): Boolean {
        return !(activity == null || activity!!.isFinishing) && !isPaused
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.panic_state_layout, container, false)

        val viewHolder = Holder(rootView)
        holder = viewHolder

        // Reset here so that each newly created view starts with PTT marked as not started.
        pttIsStarted = false

        // This section embeds a map into sos window.
        childFragmentManager.let { fm ->
            if (fm.findFragmentByTag("MapHostFragment") == null) fm.beginTransaction()?.let { ft ->
                ft.add(R.id.panicMapFragmentParent, MapHostFragment(), "MapHostFragment")?.commit()
            }
        }

        // On release, a progress above 90 (for example 95) opens the cancel dialogue.
        // startSosAbortDialogue re-enables the slider and the next line then disables it, so the
        // slider stays locked until onActivityResult. A progress of 90 or less snaps back and
        // stays usable.
        viewHolder.slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress > 90) {
                    startSosAbortDialogue()
                    setupSlider(rootView, false)
                } else {
                    viewHolder.slider.revertToStart(null)
                    setupSlider(rootView, true)
                }

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
        })

        rootView.findViewById<View>(R.id.panicNoVideoContainer).setOnClickListener(
                OnNoCameraClicked())
        // Registered before displayState and the timer are set up; onDestroy undoes it.
        VideoStateMachine.register(videoStateListener)

        displayState = LifeCycleState.IN_SOS
        displayUpdateTimer = Timer()

        // PTT setup runs asynchronously. setupPtt returns at once when the incident id is null.
        launchUI {
            PanicModel.getInstance(context)?.let { instance ->
                instance.sosIncidentId.let { incidentId ->
                    setupPtt(incidentId)
                }
            }
        }


        return rootView
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // addOnStateChange returns a nullable value, so the call-centre listener is added only
        // when that call returns non-null.
        val instance = PanicModel.getInstance(
            activity
        )
        if (instance != null) {
            instance.addOnStateChange(onStateChangeListener)?.addOnCallCentreListener(callCentreDetailsListener)
        }

        setupTheTopBar(view)
        CommunicationMonitor.register(communicationListener)

        // Black at alpha 48 of 255, about 19 percent opacity. The messenger switches its
        // background between this colour and transparent.
        val color = Color.argb(48, 0, 0, 0)

        (childFragmentManager?.findFragmentById(R.id.panicMessengerContainer) as? LogChatFragment)?.let { messenger ->
            messenger.relinquishFocus()
            KeyboardUtils.hideKeyboard(messenger.activity)
            messenger.toggleBackgroundColour(color, Color.TRANSPARENT)
            messenger.setBackgroundTouchListener(ToggleBackgroundColourListener(messenger, color))
        }

    }

    override fun onDestroy() {
        VideoStateMachine.unregister(videoStateListener)

        super.onDestroy()
    }



    /**
     * Regular mode shows the hint and enables the slider. Otherwise the hint becomes INVISIBLE,
     * which keeps its layout space, and the slider is disabled.
     */
    private fun setupSlider(parent: View?, regularMode: Boolean) {
        parent?.findViewById<View>(R.id.cancelSosSeekBarHint)?.visibility =
                if (regularMode) View.VISIBLE else View.INVISIBLE
        holder?.slider?.isEnabled = regularMode
    }

    /**
     * Does nothing without a view; otherwise it launches restoreViewFinderTask for this fragment.
     */
    internal fun restoreViewFinder(parent: View?) {
        parent?.let {
            launchUI(
                restoreViewFinderTask(this)
            )
        }
    }
    

    /**
     * Reading pttModel here creates the lazy model if nothing has used it yet. The three handle
     * strings are passed to unregister even when they are still empty.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        pttModel.recorderListener.unregister(pttRecorderHandle)
        pttModel.userEventListener.registrar.unregister(pttUserEventHandle)
        pttModel.playerListener.unregister(pttPlayerListener)

        // A cancelled Timer cannot be reused, so it is dropped here, and onCreateView creates a
        // new one for the next view.
        displayUpdateTimer?.cancel()
        displayUpdateTimer?.purge()
        displayUpdateTimer = null

        CommunicationMonitor.unregister(communicationListener)
        PanicModel.getInstance(activity)?.let { instance ->
            instance.removeOnStateChange(onStateChangeListener)?.removeOnCallCentreListener(
                    callCentreDetailsListener)
            VideoStateMachine.unregister(videoStateListener)
        }

    }


    /**
     * A cancelled TimerTask cannot be scheduled again, so the field is cleared and onResume makes
     * a fresh task.
     */
    override fun onPause() {
        super.onPause()

        this.updateScreenTask?.cancel()
        this.updateScreenTask = null

        isPaused = true
        removeViewFinder()
    }

    /**
     * The view finder, status bar, video block and top bar are rebuilt in this order on every
     * resume, because onPause removed the view finder.
     */
    override fun onResume() {
        super.onResume()

        isPaused = false
        hideTheKeyboard()
        restoreViewFinder(view)
        refreshStatusBar()
        setupVideoBulk()
        setupTheTopBar(view)
        
        // The first run comes 10 ms after scheduling and then every 10 000 ms. On the first resume
        // the task created with the field is used; after a pause a new task is created and stored.
        displayUpdateTimer?.
                schedule(updateScreenTask ?: UpdateScreenTask().also { updateScreenTask = it }, 10,
                        10_000)

        // Set by startRemotelyCancelledDialogue when it was called while paused. The flag is
        // cleared before the dialogue is shown, so the dialogue is presented only once.
        if (presentRemotelyCancelledDialogue) {
            // present the dialog at a convenient moment
            presentRemotelyCancelledDialogue = false
            displayState = LifeCycleState.REMOTELY_CANCELLING
            startRemotelyCancelledDialogue()
        }

    }

    /**
     * Waits 300 ms and hides the keyboard only if the coroutine was not cancelled during the wait.
     */
    private fun hideTheKeyboard() {
        launchUI {
            delay(300)
            if (isActive) {
                KeyboardUtils.hideKeyboard(activity)
            }
        }
    }

    internal var lastOperatedVideoTs = 0L



    /**
     * Does nothing without a view or an activity. While the panic model is MOVING_TO_ROUTINE, it
     * hides the GPS icon and skips the location checks.
     */
    internal fun refreshStatusBar() {

        val rootView = view ?: return
        activity ?: return



        val gpsStatusIcon = holder?.gpsStatusIcon

        val instance = PanicModel.getInstance(activity!!)
        if (instance?.state == PanicState.MOVING_TO_ROUTINE) {
            gpsStatusIcon?.visibility = View.INVISIBLE
            // The retry text is shown only after a cancel retry; other cancelling states leave the
            // status text as it was.
            if (displayState == LifeCycleState.CANCELLING_RETRIED) {
                val tv = rootView.findViewById<TextView? >(R.id.panicStateCommunicationStatusText)
                tv?.visibility = View.VISIBLE
                tv?.let {
                    Applanga.setText(
                    it, str(R.string.panicCancelRetry))
                }
            }

            return
        }

        // setForceCurrentLocation returns the facade, whose statistics and health are then read.
        val facade = LocationFacade.get(activity!!).setForceCurrentLocation(true)

        val lastSuccess = facade.statistics.lastSuccessfulSendTime
        val timeSinceLastSuccess = TimeCalc.msSince(lastSuccess)
        val connectivityTv =
                rootView.findViewById<TextView?>(R.id.panicStateCommunicationStatusText)

        connectivityTv?.visibility = View.VISIBLE
        // Integer division picks the text. For example, 3 hours is 10 800 000 ms and gives 0, so
        // the time-ago text appears; 25 hours gives 1 and shows the connection error.
        connectivityTv?.let {
            // 86 400 000 ms = one day
            Applanga.setText(it, if (timeSinceLastSuccess / 86_400_000L < 1)
                str(R.string.lastCommunicationTimeAgoFormat, TextCalc.timeAgo(activity!!,
                        lastSuccess))
            else
                str(R.string.connectionError)
            )
        }

        // The icon is green only when location is healthy and the server is reachable; either
        // failure makes it red.
        gpsStatusIcon?.setImageResource(if (!facade.isLocationHealthy() || !CommunicationMonitor
                        .isServerReachable())
            R.drawable.state_location_red
        else
            R.drawable.state_location_green)
        gpsStatusIcon?.visibility = View.VISIBLE

    }



    /**
     * Any result for the cancel request releases the dialogue flag and resets the slider.
     * Cancellation is attempted only when the result code is 10 and a Password extra is present;
     * any other result leaves the SOS running.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == CANCEL_SOS_REQUEST_CODE) {
            isInDialogue.set(false)
            setupSlider(view, true)
            holder?.slider?.revertToStart(null)
            if (data?.getStringExtra("Password") != null && resultCode == 10) {
                tryToCancelSos(data.getStringExtra("Password")!!)
            }
        }
    }


    /**
     * Returns without a view. compareAndSet ensures that a second slide while the cancel activity
     * is open starts nothing.
     */
    private fun startSosAbortDialogue() {
        val rootView = view?:return
        if (isInDialogue.compareAndSet(false, true)) {
            setupSlider(rootView, true)
            holder?.slider?.revertToStart(null)
            startActivityForResult(Intent(activity, SosCancelActivity::class.java),
                    CANCEL_SOS_REQUEST_CODE)
        }
    }

    /**
     * Skipped when there is no view or the activity is not active. The police drawable is masked
     * onto a white circle of sz by sz, with sz/10 passed for both offsets; for example, 120 px
     * gives 12. The casts assume both ids resolve to an ImageView and a TextView.
     */
    internal fun setupTheTopBar(rView: View?) {
        rView ?: return

        if (!activityIsActive()) { return }
        
        val b = BitmapFactory.decodeResource(resources, R.drawable.police)
        var sz = resources.getDimension(R.dimen.panicStateTopBarSize).toInt()
        val bgImage = BitmapUtils.circleOfColour(sz, sz, Color.WHITE)

        val bitmap = BitmapUtils.mask(b, Color.WHITE, sz/10, sz/10, bgImage)

        (rView.findViewById<View>(R.id.panicStateTopBarAvatar) as ImageView).
            setImageBitmap(bitmap)


        val orgName = ConfigurationStore.getInstance().userDetails.organizationName
        (rView.findViewById<View>(R.id.panicStateTopBarBottomText) as TextView).
            let {
                Applanga.setText(
                it, orgName)
        }
        
    }
    
    /**
     * When the permission profile disables video, the whole block is hidden and the spinner is
     * left alone. Otherwise the current VideoStateMachine state picks exactly one branch, and
     * setSpinner runs afterwards.
     */
    internal fun setupVideoBulk() {
        if (!PermissionProfileResolver.isVideoEnabled()) {
            holder?.videoBlock?.visibility = View.GONE
            return
        }

        holder?.videoBlock?.visibility = View.VISIBLE
        
        val videoState = VideoStateMachine.instance.currentState
        if (VideoStateMachine.isVideoStartedOrStarting()) {
            Log.v(LOG_TAG, "Video is starting, in state $videoState")
            showVideoContainer()
            holder?.stopButton?.let {
                it.alpha = 1.0f
                it.isEnabled = true
            }
        } else if (videoState in setOf(VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)) {
            holder?.stopButton?.let {
                it.alpha = 0.1f
                it.isEnabled = false
            }
        }else if (videoState == VideoState.AFTER_ERROR) {
            onError()
        } else {
            showVideoPlaceholder()
            Log.v(LOG_TAG, "No video is starting now. Video state is $videoState")
        }

        setSpinner()
    }

    private fun showVideoContainer() {
        launchUI {
            holder?.videoContainer?.visibility = View.VISIBLE
            holder?.noVideoContainer?.visibility = View.GONE
        }
    }

    private fun showVideoPlaceholder() {
        launchUI {
            holder?.videoContainer?.visibility = View.GONE
            holder?.noVideoContainer?.visibility = View.VISIBLE
        }
    }

    private fun onError() {
        videoRetryCounter++
        showVideoPlaceholder()
    }

    

    /**
     * Returns early, keeping viewFinder, when there is no holder or the container cannot be found.
     * Otherwise it hides the camera controls and spinner and detaches the view finder.
     */
    internal fun removeViewFinder() {
        val viewHolder = holder ?: return
        val parent = view?.findViewById<View?>(R.id.panicVideoContainer) as? ViewGroup ?: return

        viewHolder.switchCameraButton.visibility = View.GONE
        viewHolder.stopButton.visibility = View.GONE
        viewHolder.videoSpinner.visibility = View.GONE
        viewFinder?.let {
            parent.removeView(it)
            viewFinder = null
        }

    }


    /**
     * The state is read inside the coroutine, so the spinner reflects the state when the coroutine
     * runs, not when setSpinner was called.
     */
    internal fun setSpinner() {
        launchUI {
            val hold = holder
            hold ?: return@launchUI 

            val state = VideoStateMachine.instance.currentState

            when(state) {
                VideoState.INITIALISING, VideoState.PUBLISHING,
                VideoState.STARTING_VIDEO -> {
                    hold.videoSpinner.visibility = View.VISIBLE
                    hold.videoSpinner.bringToFront()
                    hold.videoProgressCaption.visibility = View.VISIBLE
                    Applanga.setText(hold.videoProgressCaption, if (videoRetryCounter <= 1)
                        str(R.string.startingVideo)
                    else 
                        str(R.string.retryingVideo)
                    )
                    hold.videoProgressCaption.bringToFront()
                }
                // Shows the spinner with an empty caption instead of the starting or retrying
                // text.
                VideoState.PREPARING_ARCHIVE -> {
                    hold.videoSpinner?.visibility = View.VISIBLE
                    hold.videoSpinner?.bringToFront()
                    hold.videoProgressCaption.visibility = View.VISIBLE
                    Applanga.setText(hold.videoProgressCaption, "")
                    hold.videoProgressCaption.bringToFront()
                }
                VideoState.STOPPING_VIDEO -> {
                    hold.videoSpinner.visibility = View.VISIBLE
                    hold.videoSpinner.bringToFront()
                    hold.videoProgressCaption.visibility = View.GONE
                }
                else -> {
                    hold.videoProgressCaption?.visibility = View.GONE
                    hold.videoSpinner?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * IN_SOS is set in onCreateView, CANCELLING in tryToCancelSos, and REMOTELY_CANCELLING when a
     * deferred dialogue is shown. refreshStatusBar checks for CANCELLING_RETRIED.
     */
    enum class LifeCycleState {
        IN_SOS,
        CANCELLING,
        REMOTELY_CANCELLING,
        CANCELLING_RETRIED
    }

    /**
     * Indicates a lifecycle status of the sos
     */
    internal var displayState = LifeCycleState.IN_SOS


    /**
     * Resets the retry count so the next start shows the starting caption instead of the retrying
     * one, then asks the interaction listener to start video.
     */
    private inner class OnNoCameraClicked : View.OnClickListener {
        override fun onClick(v: View) {
            videoRetryCounter = 0
            callInteractionListener(START_VIDEO_INTERACTION, null)
        }
    }

    /**
     * Clears the dialogue flag, then reports APPROVED_DISMISS to the interaction listener.
     */
    internal fun closeSosActivity() {
        launchUI {
            isInDialogue.set(false)
            callInteractionListener(APPROVED_DISMISS, null)
        }
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. The connectivity status is
     * not passed on; the task receives only this listener.
     */
    internal inner class CommunicationListener : CommunicationMonitor.NetworkEvents {
        internal val fragment get() = this@PanicStateFragment

        override fun onNetworkConnectivityChange(status: ConnectivityStatus) {
            launchUI(networkConnectivityTask(this))
        }
    }

    private val communicationListener = CommunicationListener()

    /**
     * displayState is set before the request is made, so the status line already reflects
     * cancelling while abortSos works. The outcome goes to abortSosListener.
     */
    private fun tryToCancelSos(password: String) {
        displayState = LifeCycleState.CANCELLING

        PanicModel.getInstance(activity)?.abortSos(password,
                abortSosListener(this))
    }


    /**
     * When paused, it records the request and releases the dialogue flag so that onResume can show
     * the dialogue later. Otherwise it shows an alert: reactivate uses reactivateListener, while
     * confirm or cancel both close the SOS screen and remove the cancelled notification.
     */
    internal fun startRemotelyCancelledDialogue() {
        val localActivity = activity

        localActivity ?: return

        if (isInDialogue.compareAndSet(false, true)) {
            if (isPaused) {
                // pause and the dialogue will be restored automatically
                presentRemotelyCancelledDialogue = true
                isInDialogue.set(false)
            } else {
                val applicationContext = localActivity.applicationContext
                AlertDialog.Builder(localActivity)
                        .setMessage(R.string.server_stopped_sos_renew)
                        .setPositiveButton(R.string.reactivate,
                                reactivateListener(applicationContext))
                        .setNegativeButton(R.string.confirm, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                closeSosActivity()
                                NotificationsWrapper.removeSosCancelledNotification(applicationContext)
                            }
                        })
                        .setOnCancelListener(object : DialogInterface.OnCancelListener {
                            override fun onCancel(dialog: DialogInterface) {
                                closeSosActivity()
                                NotificationsWrapper.removeSosCancelledNotification(applicationContext)
                            }
                        }).show()
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so it only launches updateScreenRunTask through
     * launchUI.
     */
    inner class UpdateScreenTask : TimerTask() {
        internal val fragment get() = this@PanicStateFragment

        override fun run() {
            launchUI(updateScreenRunTask(this))
        }

    }

    private var updateScreenTask: UpdateScreenTask? = UpdateScreenTask()

    internal val pttModel by lazy { PttModelProvider() }
    

    internal var pttIsStarted = false
    

    /**
     * The channel lookup runs on Dispatchers.Default and one is subtracted from the group size; a
     * missing channel counts as 0. For example, 4 members give 3 and the plural text, 2 give 1 and
     * the single text, and 1 or an empty group gives the no-members text.
     */
    internal suspend fun setupMembersCountBar(incidentId: Long) {
        var numMembers = withContext(Dispatchers.Default) {
            pttModel.incidentApi.getChannelQueryDescForIncidentId(incidentId)
                    ?.pttGroupMembers?.size?.minus(1) ?: 0
        }

        holder?.pttNumMembers?.let { label ->
            Applanga.setText(label, if (numMembers > 1)
                getStr(R.string.panicNumMembers, numMembers)
            else if (numMembers == 1)
                getStr(R.string.panicOneMember)
            else  
                getStr(R.string.panicStatePttNoMembers)
            )
        }
    }

    data class PttData(var incidentDescriptor: PttIncidentDescriptor?)
    
    internal val pttData by lazy { PttDataFactory() }

    /**
     * Returns at once when isActive is false. Otherwise the UI follows whether anyone is talking:
     * the talker's label is shown, the push-to-talk text is hidden, and the mic is disabled with a
     * red background.
     */
    internal suspend fun setupThePttUI(incidentId: Long) {
        if (!isActive) { return }

        val whoIsTalking = pttModel.nowPlaying?.who

        var talkingFlag = if (whoIsTalking != null) true else false

        holder?.pttWhoIsTalking?.let { label ->
            label.visibility = if (talkingFlag) View.VISIBLE else View.GONE
            // Only the text before the first "|" is shown; for example, "x|7" shows "x", and a
            // name without "|" is shown whole.
            Applanga.setText(label, whoIsTalking?.substringBefore("|") ?: "")
        }
        
        holder?.pttPushToTalkText?.visibility = if(talkingFlag) View.GONE else View.VISIBLE

        holder?.pttButton?.let {
            it.isEnabled = !talkingFlag
            it.background = ContextCompat.getDrawable(
                    it.context, if(talkingFlag) R.drawable.red_background_mic_layout
            else R.drawable.floating_mic_layout)
            
        }
        
        setupMembersCountBar(incidentId)
    }


    /**
     * Handles passed to the PTT listeners' unregister calls in onDestroyView; all three are empty
     * strings until assigned.
     */
    internal var pttRecorderHandle = ""
    internal var pttUserEventHandle = ""
    internal var pttPlayerListener = ""

    /** 
     * Set when the remotely cancelled dialogue was requested while paused;
     * it is presented once the screen resumes
     */
    private var presentRemotelyCancelledDialogue = false

    
    private val debug = Debug()
    /**
     * Keeps setupPtt from running SetupPttAction twice at once; a call that finds it set returns
     * without waiting.
     */
    private val pttSpinLock = AtomicBoolean(false)

    /**
     * When talking is prevented, the ripple stops and the zone flashes red. Otherwise audio
     * through VideoFacade is turned off and the ripple starts before talking begins, and
     * onPttReleased turns the audio back on.
     */
    internal fun onPttPressed(preventTalking: Boolean) {
        if(preventTalking) {
            holder?.ripple?.stopRippleAnimation()
            holder?.ripple?.visibility = View.INVISIBLE
            flashPttError()
        } else {
            launchUI {
                val context = activity
                context ?: return@launchUI
                // Let animation always be visible in case of dry-run
                VideoFacade.enableAudio(context,false)
                holder?.ripple?.startRippleAnimation()
                holder?.ripple?.visibility = View.VISIBLE
                if (!debug.pttUiDryRun) {
                    pttModel.startTalking()
                }
            }
        }
    }

    internal fun onPttReleased() {
        launchUI {
            if (!debug.pttUiDryRun) {
                pttModel.stopTalking()
            }
            holder?.ripple?.stopRippleAnimation()
            holder?.ripple?.visibility = View.INVISIBLE
            activity?.let { VideoFacade.enableAudio(it, true) }
        }
    }

    /**
     * The zone's background fades from red back to its previous drawable over 1000 ms.
     */
    internal fun flashPttError() {
        holder?.pttZone?.let { rView ->
            val previousBackground = rView.background
            val colorDrawable = arrayOf(ColorDrawable(Color.RED), previousBackground)
            val damage = TransitionDrawable(colorDrawable)

            holder?.pttZone?.background = damage
            damage.startTransition(1000)
        }

    }


    /**
     * A null incident id returns at once. The lock is released only after SetupPttAction has
     * finished.
     */
    internal suspend fun setupPtt(incident: Long?) {
        incident ?: return
        if (pttSpinLock.compareAndSet(false, true)) {
            SetupPttAction(this)(incident)
            pttSpinLock.set(false)
        }
    }

    companion object {
        /**
         * Passed to startActivityForResult in startSosAbortDialogue and matched in
         * onActivityResult.
         */
        const val CANCEL_SOS_REQUEST_CODE = 0x1234
        const val STOP_VIDEO_INTERACTION = "StopVideo"
        const val START_VIDEO_INTERACTION = "StartVideo"
        const val FLIP_CAMERA_INTERACTION = "FlipCamera"
        const val APPROVED_DISMISS = "ApprovedDismiss"
        private const val LOG_TAG = "PanicStateFragment"
    }

    
    
}
