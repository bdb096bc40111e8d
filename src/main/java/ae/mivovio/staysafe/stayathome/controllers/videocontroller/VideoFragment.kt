/*
 * Shows a floating video view-finder window for an incident: it inflates the layout, wires the
 * stop and camera-flip buttons, and lets the user drag the window or tap it to zoom. The view
 * finder from the video driver is added to its container at most once per resume. An atomic flag
 * that onResume sets and onPause clears gates this, and the attach is retried whenever the video
 * state machine reports the video started or starting. The stop button starts the stop sequence
 * and, if that is accepted, removes this fragment through a fragment transaction. Work that
 * touches views from any thread is posted to the main thread with JobManager.runMain.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.arithmetics.distanceTo
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.AnyThread
import androidx.annotation.UiThread

import com.applanga.android.Applanga

import java.util.concurrent.atomic.AtomicBoolean

class VideoFragment : CustomArgsFragment() {

    /**
     * Lazy, so the same listener object is registered in onViewCreated and later unregistered in
     * onDestroyView or stopVideo; unregistering needs that identical instance.
     */
    private val stateListener: VideoStateMachine.VideoStateListener by lazy {
        object : VideoStateMachine.VideoStateListener {
            override fun onStateChange(state: VideoState) {
                // The passed state is ignored; the state machine is queried directly instead.
                if (VideoStateMachine.isVideoStartedOrStarting()) connectViewFinder()
            }
        }
    }
    /**
     * Cached once in onCreateView; connectViewFinder reads the view finder from this copy rather
     * than from driver.
     */
    private var openTokDriver: VideoDriver? = null
    private val driver: VideoDriver?
        get() = VideoSequencesExecutor.getInstance(activity!!).driver
    private var startStop: View? = null
    private var cameraFlip: View? = null
    /**
     * True from onResume until the first successful attach. connectViewFinder claims it with
     * compareAndSet, so repeated state changes cannot add the view finder twice.
     */
    private val shouldConnectViewFinder = AtomicBoolean(false)
    private var smallWindowSize = Point(0, 0)
    private var largeWindowSize = Point(0, 0)
    private var isZoomed = false

    private inner class SwitchCameraButtonListener : View.OnClickListener {
        override fun onClick(v: View) {
            VideoFacade().flipVideoCamera(v.context)
        }
    }

    @get:AnyThread
    private val viewFinderContainer: ViewGroup?
        private get() {
            // Null before onCreateView and after the view is destroyed; the safe cast also yields
            // null if the id is not a ViewGroup.
            val layout = view
            return layout?.findViewById<View>(R.id.viewFinderContainer) as? ViewGroup
        }

    override fun onPause() {
        super.onPause()
        Log.v(LOG_TAG, "View finder paused")
        // Cleared before the views are removed, so a connect job already posted to the main thread
        // cannot re-add the view finder while paused.
        shouldConnectViewFinder.set(false)
        val framePreview = viewFinderContainer
        // Detaches the view finder so it has no parent and can be added again on the next resume.
        framePreview?.removeAllViews()
    }

    override fun onResume() {
        super.onResume()
        Log.v(LOG_TAG, "View finder resumed")
        // Set before connecting so the posted job can claim the flag.
        shouldConnectViewFinder.set(true)
        connectViewFinder()
    }

    @AnyThread
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.v(LOG_TAG, "View finder is being created")
        val layout = inflater.inflate(R.layout.video_window, container, false)
        startStop = layout.findViewById(R.id.videoStartStop)
        if (startStop != null) {
            startStop!!.setOnClickListener(OnVideoButtonListener())
        }
        cameraFlip = layout.findViewById(R.id.videoSwitchCameraButton)
        if (cameraFlip != null) {
            cameraFlip!!.setOnClickListener(SwitchCameraButtonListener())
        }
        layout.setOnTouchListener(VideoViewTouchListener())
        openTokDriver = driver
        // Falls back to -1 only when there are no arguments; a bundle without the key yields
        // Bundle's default of 0.
        val incidentId = arguments?.getLong("IncidentIdExtra") ?: -1L
        val viewParams = layout.layoutParams
        smallWindowSize = Point(viewParams.width, viewParams.height)
        // The zoomed size doubles each dimension: for example, 160x120 becomes 320x240.
        largeWindowSize = Point(viewParams.width * 2, viewParams.height * 2)
        isZoomed = false
        val missionId = layout.findViewById<View>(R.id.videoMissionIdText) as TextView
        Applanga.setText(missionId, incidentId.toString())
        return layout
    }

    @AnyThread
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.v(LOG_TAG, "View finder view created")
        super.onViewCreated(view, savedInstanceState)
        // Registered only once the view exists, so connectViewFinder can find the container.
        VideoStateMachine.register(stateListener)
        // The progress bar fades out as soon as the view is created; the animation end hides it
        // and resets it to 0.
        animateProgressBarFadeOut()
    }

    override fun onDestroyView() {
        VideoStateMachine.unregister(stateListener)
        super.onDestroyView()
    }

    @UiThread
    private fun toggleZoom() {
        // Does nothing once the view is gone; the zoom flag is flipped only when a view exists.
        val mainView = view ?: return
        isZoomed = !isZoomed
        val videoOuter = mainView.findViewById<View>(R.id.viewFinderMaster)
        val newSize = if (isZoomed) largeWindowSize else smallWindowSize
        var videoParams = videoOuter.layoutParams
        videoParams.width = newSize.x
        videoParams.height = newSize.y
        videoOuter.layoutParams = videoParams
        // The stop button and info strip are shown only in the zoomed state.
        val buttonVisibility = if (isZoomed) View.VISIBLE else View.GONE
        mainView.findViewById<View>(R.id.videoStartStop)?.visibility = buttonVisibility
        mainView.findViewById<View>(R.id.videoInfoStrip)?.visibility = buttonVisibility
    }

    @AnyThread
    internal fun setProgress(shouldBeVisible: Boolean, newProgress: Int) {
        JobManager.runMain {
            val layout = view ?: return@runMain
            val progressBar = layout.findViewById<ProgressBar>(R.id.videoProgress)
            // Clamped to 0..100: for example, 150 shows as 100 and -5 as 0.
            progressBar.progress = newProgress.coerceIn(0, 100)
            progressBar.visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        }
    }

    @AnyThread
    private fun animateProgressBarFadeOut() {
        JobManager.runMain {
            if (null == view) {
                return@runMain
            }
            val fadeOut = AlphaAnimation(1f, 0f)
            // Half a second.
            fadeOut.duration = 500
            fadeOut.interpolator = AccelerateInterpolator()
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {}
                override fun onAnimationStart(p0: Animation?) {}
                override fun onAnimationEnd(p0: Animation?) {
                    setProgress(false, 0)
                }
            })
            view?.findViewById<View>(R.id.videoProgress)?.startAnimation(fadeOut)
        }
    }

    @AnyThread
    private fun removeViewFinder() {
        JobManager.runMain {
            val activity = activity ?: return@runMain
            // Skips the work if removal is already under way or the activity is closing, so no
            // second remove transaction is committed.
            if (isRemoving || activity.isFinishing) return@runMain
            cameraFlip?.visibility = View.GONE
            startStop?.visibility = View.GONE
            activity.supportFragmentManager
                    .beginTransaction()
                    .remove(this@VideoFragment)
                    .commit()
        }
    }

    @AnyThread
    internal fun connectViewFinder() {
        JobManager.runMain {
            val activity = activity ?: return@runMain
            if (activity.isFinishing || isRemoving) return@runMain
            // If the driver or its view finder is null, the flag stays set and a later state
            // change can retry.
            val viewFinder = openTokDriver?.viewFinder ?: return@runMain
            // Claims the flag atomically so only one of several queued calls adds the view.
            if (shouldConnectViewFinder.compareAndSet(true, false)) {
                viewFinderContainer?.addView(viewFinder)
                cameraFlip?.visibility = View.VISIBLE
                startStop?.visibility = View.VISIBLE
            }
        }
    }

    private fun stopVideo(from: View) {
        if (VideoSequencesExecutor.getInstance(from.context)
                        .startSequenceForState(VideoState.STOPPING_VIDEO).isAccepted) {
            removeViewFinder()
        }
        VideoStateMachine.unregister(stateListener)
    }

    private inner class OnVideoButtonListener : View.OnClickListener {
        override fun onClick(v: View) {
            stopVideo(v)
        }
    }

    // Drags the video window around; a short tap without much movement toggles zoom.
    private inner class VideoViewTouchListener : View.OnTouchListener {

        private var touchTime: Long = 0L
        private var downX: Float = 0f
        private var downY: Float = 0f
        private var xFromCorner: Float = 0f
        private var yFromCorner: Float = 0f
        /**
         * Last position applied while dragging, used at the next ACTION_DOWN to compute the
         * finger-to-corner offset.
         */
        private var currentX: Int = 0
        private var currentY: Int = 0

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            var eventHandled = true
            val activity = activity ?: return false
            val actionCode = motionEvent.action
            if (actionCode == MotionEvent.ACTION_DOWN) {
                touchTime = System.currentTimeMillis()
                downX = motionEvent.rawX
                downY = motionEvent.rawY
                // Offset from finger to window corner: with the window at 100 and the finger at
                // 130 it is -30, so moving the finger to 180 places the window at 150.
                xFromCorner = currentX - downX
                yFromCorner = currentY - downY
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                currentX = (motionEvent.rawX + xFromCorner).toInt()
                currentY = (motionEvent.rawY + yFromCorner).toInt()
                applyViewPosition(view, currentX, currentY)
            } else if (actionCode == MotionEvent.ACTION_UP) {
                val movedPoints = distanceTo(
                        PointF(motionEvent.rawX, motionEvent.rawY),
                        PointF(downX, downY)
                )
                // It counts as a tap when the finger moved less than 10 dp and was released within
                // 700 ms of touching down.
                val toleratedMovement = PixCalc.dpToPixels(activity, 10)
                val toleratedBreak = 700L
                if (movedPoints < toleratedMovement && TimeCalc.msSince(touchTime) < toleratedBreak) {
                    toggleZoom()
                }
            }
            // Always true once attached, so this view keeps receiving the rest of the gesture;
            // false only when there is no activity.
            return eventHandled
        }

        @AnyThread
        internal fun applyViewPosition(view: View?, x: Int, y: Int) {
            if (null == view) return
            val container = view.parent as? View
            // The highest margin that keeps the window inside its parent: for example, a 1080 px
            // parent with a 320 px view gives 759. Without a parent view there is no upper bound.
            val maxX = container?.let { it.width - view.width - 1 } ?: Int.MAX_VALUE
            val maxY = container?.let { it.height - view.height - 1 } ?: Int.MAX_VALUE
            // Requires the view's parent to give it FrameLayout params; any other type makes this
            // cast throw.
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = x.coerceIn(0, maxX)
            params.topMargin = y.coerceIn(0, maxY)
            view.layoutParams = params
        }
    }

    companion object {
        const val VIEW_FINDER_FRAGMENT = "ViewFinderFragment"
        private const val LOG_TAG = "VideoFragment"
    }

}
