/*
 * Shows an overlay slider that the user drags to the far end to start the panic flow; releasing it
 * earlier animates it back to zero. Fragment arguments choose fake mode (no countdown), plain mode
 * (transparent, no auto-dismiss, no call-centre text), a motion event to replay into the slider
 * and a vertical position. Outside plain mode a one-second timer dismisses the overlay whenever
 * the slider is idle; a drag stops it and a reset restarts it. A release can only fire after the
 * layout listener has seen a layout pass, and call-centre updates from PanicModel refresh the
 * message text.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.PanicSlider
import ae.mivovio.staysafe.stayathome.utils.arithmetics.LinearTransform
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class PanicSliderFragment : CustomArgsFragment() {
    companion object {
        const val BUNDLE_FAKE_MODE = "FakeMode"
        const val BUNDLE_MOTION_EVENT = "CreatingMotionEvent"
        const val BUNDLE_NO_BACKGROUND = "NoBackground"
        const val HEAD_POINT = "HeadPointExtra"
        const val NAME = "PanicSliderFragment"
        const val FRAGMENT_TAG = "FragmentTag"
        const val LOG_TAG = "Slider"
    }

    var seekBar: PanicSlider? = null
    /**
     * Set by LayoutChangeListener; while false, a release snaps the slider to 0 instead of firing,
     * so panic cannot start before the first layout pass.
     */
    private val isBuilt: AtomicBoolean = AtomicBoolean(false)
    private val onLayoutChange: LayoutChangeListener = LayoutChangeListener()
    /**
     * The running return-to-zero animation, kept so a new drag can cancel it; onSliderReset clears
     * it.
     */
    private var deletionAnimator: ObjectAnimator? = null
    private var dismissTimer: Timer? = null
    private var fakeMode = false
    private var plainMode = false
    private val callCentreDetailsListener = CallCentreDetailsListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = activity ?: return null

        // Without arguments both modes default to false, giving the shaded, auto-dismissing
        // overlay.
        fakeMode = arguments?.getBoolean(BUNDLE_FAKE_MODE, false) ?: false
        plainMode = arguments?.getBoolean(BUNDLE_NO_BACKGROUND, false) ?: false
        val sliderParent = inflater.inflate(R.layout.panic_slider_layout, container, false)
        sliderParent.addOnLayoutChangeListener(onLayoutChange)
        sliderParent.setBackgroundColor(if (!plainMode) ContextCompat.getColor(context, R.color.panic_slider_shade) else Color.TRANSPARENT)
        val slider: PanicSlider = sliderParent.findViewById(R.id.panicStartSlider)
        slider.setOnSeekBarChangeListener(SliderListener(sliderParent))
        // Positions the container from HEAD_POINT before the optional motion event is replayed
        // into the slider.
        moveSlideBarToPosition(sliderParent)
        arguments?.getParcelable<MotionEvent>(BUNDLE_MOTION_EVENT)?.let { slider.dispatchGenericMotionEvent(it) }
        slider.requestFocusFromTouch()
        seekBar = slider

        // If plain mode was requested then we are done here.
        if (!plainMode) {
            // Tapping the shade dismisses the overlay, and the watchdog removes it after one
            // second unless a drag begins.
            sliderParent.setOnClickListener { dismiss() }
            startDismissWatchdog()
            slider.setBackgroundHippodromeColour(ContextCompat.getColor(context, R.color.panicSliderHippodromeBright))
            sliderParent.findViewById<View>(R.id.panicSeekBarContainer).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

            // Registered here and removed in onDestroyView through instanceWithoutInit.
            PanicModel.getInstance(context)?.addOnCallCentreListener(callCentreDetailsListener)
            setupCallCentreDetails(sliderParent)
        }

        return sliderParent
    }

    /**
     * Fills the hint text with the call-centre name, falling back to the organization name when
     * that name is null or empty. When skipDialingOnSos is true the text is emptied instead. Runs
     * at creation and again from CallCentreDetailsListener.
     */
    fun setupCallCentreDetails(sliderParent: View) {
        val context = activity ?: return
        sliderParent.findViewById<TextView>(R.id.slideToSendSosMessageToNumber).run {
            visibility = View.VISIBLE
            val callCentreName = (PanicModel.getInstance(context)?.callCentre?.name).orIfNullOrEmpty(
                ConfigurationStore.getInstance().userDetails.organizationName
            )
            val message: CharSequence = if (PermissionProfileResolver.skipDialingOnSos()) {
                ""
            } else {
                // Produces the localized prompt, two line breaks, then the name in bold.
                Html.fromHtml("%s<br/><br/><b>%s</b>".format(str(R.string.slideToSendSosMessageTo), callCentreName))
            }
            Applanga.setText(this, message)
        }
    }

    override fun onDestroyView() {
        // Undoes every registration made in onCreateView, so neither the timer nor PanicModel
        // calls back into a destroyed view.
        view?.removeOnLayoutChangeListener(onLayoutChange)
        stopDismissWatchdog()
        PanicModel.instanceWithoutInit?.removeOnCallCentreListener(callCentreDetailsListener)
        super.onDestroyView()
    }

    /**
     * getParcelable(String) is deprecated on newer Android versions.
     */
    @Suppress("DEPRECATION")
    private fun moveSlideBarToPosition(sliderParent: View) {
        (arguments?.getParcelable(HEAD_POINT) as Point?)?.also {
            // Only the y coordinate is applied; with no point the container keeps its layout
            // position.
            sliderParent.findViewById<View>(R.id.panicSeekBarContainer).y = it.y.toFloat()
        }
    }

    private fun revertToStart(seekBar: SeekBar) {
        // Animates the "progress" property from its current value to 0 over 300 ms, slowing toward
        // the end.
        deletionAnimator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.progress, 0).apply {
            duration = 300L
            interpolator = DecelerateInterpolator()

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                // Only the end callback acts; it clears the animator and restarts the watchdog
                // through onSliderReset.
                override fun onAnimationEnd(animator: Animator) = onSliderReset()

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
            start()
        }
    }

    private fun onSliderReset() {
        try {
            deletionAnimator = null
            if (!plainMode) {
                startDismissWatchdog()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Start and stop share the fragment's lock, so concurrent calls cannot leave two timers
     * scheduled.
     */
    @Synchronized
    private fun startDismissWatchdog() {
        // Cancels any pending timer first, so each restart pushes the dismissal a full second
        // further.
        stopDismissWatchdog()
        dismissTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // The timer fires once and cancels itself; dismiss is handed to
                    // JobManager.runMain.
                    it.cancel()
                    JobManager.runMain {
                        dismiss()
                    }
                }
            }, 1000L)
        }
    }

    @Synchronized
    private fun stopDismissWatchdog() {
        dismissTimer?.cancel()
        dismissTimer?.purge()
        dismissTimer = null
    }

    /**
     * Removes this fragment and pops the back stack through the entry named NAME; does nothing
     * when fragmentManager is null.
     */
    fun dismiss() {
        fragmentManager?.run {
            beginTransaction()
                    .remove(this@PanicSliderFragment)
                    .commit()
            popBackStack(PanicSliderFragment.NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Slider listener reacts to slider moving past a certain point.
     */
    private inner class SliderListener(private val parent: View) : SeekBar.OnSeekBarChangeListener {
        private var startPoint: Int = 0
        /**
         * Maps slider progress to hint opacity, clipped to the range 0 to 1.
         */
        private val hintOpacity = LinearTransform(30.0, 70.0, 1.0, 0.0).setClip(0.0, 1.0)

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // If the grab happened with the slider already past 30 (for example during a revert),
            // user moves are pinned to that value; a grab at 45 stays at 45 until release.
            // Programmatic changes such as the revert animation still update the hint.
            if (startPoint > 30 && fromUser) {
                seekBar.progress = startPoint
            } else {
                parent.findViewById<View>(R.id.seekBarHint).also { hint ->
                    val opacity = hintOpacity.f(progress.toDouble()).toFloat()
                    // The hint is removed from layout once fully transparent rather than left
                    // invisible.
                    hint.visibility = if (opacity > 0) View.VISIBLE else View.GONE
                    hint.alpha = opacity
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            seekBar.run {
                // Starts a call-centre lookup on each grab; its result arrives through
                // CallCentreDetailsListener.
                PanicModel.getInstance(context)?.findCallCentre()
                // Cancelling the animator can still run its end callback and restart the watchdog,
                // so the watchdog is stopped after the cancel.
                deletionAnimator?.cancel()
                deletionAnimator = null
                stopDismissWatchdog()
                startPoint = progress
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Three outcomes: not yet laid out snaps to 0, a release below 90 animates back, and
            // 90 or above fires. For example, a release at 89 reverts and one at 90 fires.
            if (!isBuilt.get()) {
                seekBar.progress = 0
                onSliderReset()
            } else if (seekBar.progress < 90) {
                revertToStart(seekBar)
            } else {
                // This is where we fire, kids!
                if (!fakeMode) {
                    // Only a real run starts the countdown; fake mode still opens PanicActivity,
                    // with the flag passed in args.
                    PanicModel.getInstance(activity)?.startCountdown()
                }
                val args = Bundle()
                args.putBoolean(BUNDLE_FAKE_MODE, fakeMode)
                val activity = activity
                // Without an activity nothing more happens and the slider stays where it was
                // released.
                if (activity != null) {
                    startActivity(PanicActivity.createIntentForPanic(activity, args, false))
                    if (!plainMode) {
                        dismiss()
                    } else {
                        // Plain mode keeps the overlay on screen and resets the slider for another
                        // use.
                        revertToStart(seekBar)
                    }
                }
            }
        }
    }

    // Marks the slider as built once a layout pass has happened.
    private inner class LayoutChangeListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            Log.d(LOG_TAG, "Layout change ")
            // Every layout change sets the flag; only the first one has an effect.
            isBuilt.set(true)
        }
    }

    /**
     * Runnable registered with PanicModel that refreshes the call-centre text on the main thread,
     * only while a view exists and activityIsActive returns true.
     */
    inner class CallCentreDetailsListener : Runnable {
        override fun run() {
            JobManager.runMain {
                view?.let {
                    if (activityIsActive()) {
                        setupCallCentreDetails(it)
                    }
                }
            }
        }
    }
}
