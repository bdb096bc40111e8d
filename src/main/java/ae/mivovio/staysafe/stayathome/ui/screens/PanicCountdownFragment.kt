/*
 * Runs a panic countdown screen: creating the view starts the model's countdown, records the total
 * time to its deadline and prepares video recording. While the fragment is resumed, a coroutine
 * redraws the remaining seconds and the progress bar every 10 ms. Once the deadline is more than a
 * second past, it shows the sending text with a pulsing fade and stops refreshing. A listener
 * registered on the model between resume and pause switches the upper line to a retry text on
 * temporary failures. The cancel button, hidden in BRACE mode, aborts the countdown, stops any
 * video and reports dismissal to the interaction listener.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.applanga.android.Applanga

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class PanicCountdownFragment : CustomArgsFragment() {
    /**
     * Falls back to -1 when no model is available.
     */
    private val deadline get() = panicModel?.countdownDeadline ?: -1L

    private lateinit var holder: Holder

    private var panicModel: PanicModel? = null
    private var screenRefreshJob: Job? = null
    /**
     * Total milliseconds from start to deadline, captured once in startCountdown and used as the
     * denominator of the progress ratio.
     */
    private var overallCountdownTimeForDisplay: Long = -1L
    private val commEventHandler = ModelCommEventHandler()
    private var mode: Mode = Mode.NORMAL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Mode must be read before the cancel button's visibility is decided below.
        mode = parseArgs()
        val v = inflater.inflate(R.layout.panic_countdown_layout, container, false)
        panicModel = PanicModel.getInstance(activity)
        holder = Holder(v)
        // The bar starts full and drains toward zero as the deadline nears.
        holder.countdownProgress.progress = 100
        holder.cancelButton.let {
            if (mode != Mode.BRACE) {
                it.visibility = View.VISIBLE
                it.setOnClickListener { clicked -> onCancelButton(clicked.context) }
            } else {
                it.visibility = View.GONE
            }
        }

        // Runs on every view creation, so each new view starts the model's countdown again.
        startCountdown()

        return v
    }

    override fun onResume() {
        super.onResume()
        // The immediate update below draws the current state at once instead of waiting for the
        // loop's first delay.
        startRefreshTimer()
        updateCountdownBulk()
        panicModel?.registerCommEvents(commEventHandler)
    }

    override fun onPause() {
        super.onPause()
        stopRefreshTimer()
        panicModel?.unRegisterCommEvents(commEventHandler)
    }

    override fun back() = true
    /**
     * Stores only the enum ordinal in the arguments and returns this, so it can be chained after
     * construction.
     */
    fun setParams(mode: Mode = Mode.NORMAL): PanicCountdownFragment {
        arguments = arguments ?: Bundle()
        arguments?.putInt(MODE_EXTRA, mode.ordinal)
        return this
    }

    private fun updateCountdownBulk() {
        JobManager.runMain {
            val root = view ?: return@runMain
            val timeTo = TimeCalc.msTo(deadline)
            // Rounds half up: 2499 ms shows 2 and 2500 ms shows 3; time after the deadline is
            // clamped to 0.
            val timeLeftSeconds = Math.round(Math.max(0L, timeTo).toFloat() / 1000L)

            // Example: with 5000 ms overall and 2500 ms left, the ratio is 0.5 and progress
            // becomes 50.
            val cdRatio = Math.max(0f, Math.max(0L, timeTo).toFloat() / overallCountdownTimeForDisplay)
            Applanga.setText(holder.countdownText, timeLeftSeconds.toString())
            holder.countdownProgress.progress = (cdRatio * 100.0).toInt()

            val retryOrDialSmsText1 = root.findViewById<TextView>(R.id.countdownSosText1)
            val retryOrDialSmsText2 = root.findViewById<TextView>(R.id.countdownSosText2)
            // Allows a one-second grace after the deadline, during which 0 and the activating text
            // stay on screen.
            if (TimeCalc.msSince(deadline) > 1000) {
                Applanga.setText(holder.countdownText, "--")
                retryOrDialSmsText2.visibility = View.INVISIBLE
                Applanga.setText(retryOrDialSmsText1, getString(R.string.sendingSos))
                retryOrDialSmsText1.startAnimation(createRetryAnimation())
            } else {
                retryOrDialSmsText2.visibility = View.VISIBLE
                Applanga.setText(retryOrDialSmsText1, getString(R.string.activating))
                // Leaving the countdown state removes any pulsing fade left from the sending
                // state.
                retryOrDialSmsText1.animation?.cancel()
                retryOrDialSmsText1.animation = null
            }
        }
    }

    /**
     * Fades from transparent to opaque over one second and restarts, so the text pulses until
     * cancelled.
     */
    private fun createRetryAnimation(): AlphaAnimation {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.interpolator = LinearInterpolator()

        animation.duration = 1000

        //Repeat the fade-in infinitely
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.RESTART
        return animation
    }

    private fun onCancelButton(context: Context) {
        panicModel?.abortCountdown()

        // Video errors are swallowed so that dismissal is still reported below.
        try {
            VideoFacade().stopVideoIfRunning(context)
        } catch (x: Exception) {
        }

        callInteractionListener(COUNTDOWN_DISMISSED, null)
    }

    private fun startCountdown() {
        // Start countdown
        panicModel?.startCountdown()

        // Prepare time for countdown-popup countdown
        panicModel?.countdownDeadline
        // Read after startCountdown so the span reflects the deadline the model just set.
        overallCountdownTimeForDisplay = TimeCalc.msTo(deadline)

        val facade = VideoFacade()
        activity?.let { facade.prepareForRecording(it) }
    }

    private fun startRefreshTimer() {
        // onResume can run repeatedly, and this keeps a single refresh loop alive.
        if (screenRefreshJob?.isActive == true) {
            return
        }

        screenRefreshJob = launchUI {
            delay(COUNTDOWN_TIME_RESOLUTION)
            while (true) {
                updateCountdownBulk()
                // Uses the same one-second threshold as updateCountdownBulk, so the loop ends
                // right after the sending state is drawn.
                if (TimeCalc.msSince(deadline) > 1000) {
                    stopRefreshTimer()
                }
                // stopRefreshTimer nulls the job, which ends the loop once the sending state has
                // been shown.
                if (screenRefreshJob == null) {
                    break
                }
                delay(COUNTDOWN_TIME_RESOLUTION)
            }
        }
    }

    private fun stopRefreshTimer() {
        screenRefreshJob?.cancel()
        screenRefreshJob = null
    }

    private fun parseArgs(): Mode {
        // Missing arguments or a missing key fall back to NORMAL.
        return Mode.values()[arguments?.getInt(MODE_EXTRA, Mode.NORMAL.ordinal) ?: Mode.NORMAL.ordinal]
    }

    private class Holder(v: View) {
        val countdownText: TextView = v.findViewById(R.id.panicCountdownLeftTime)
        val countdownProgress: ProgressBar = v.findViewById(R.id.panicCountdownProgress)
        val cancelButton: Button = v.findViewById(R.id.panicCountdownCancelButton)
    }

    inner class ModelCommEventHandler : PanicModel.CommEventListener {
        override fun onCommEvent(event: String) {
            // Only this event string is handled; all others are ignored.
            if (event == "TempFailure") {
                updateUpperLineOnMain()
            }
        }

        private fun updateUpperLineOnMain() {
            JobManager.runMain {
                // The view is gone once the fragment is torn down, so a late event does nothing.
                val root = view ?: return@runMain
                root.findViewById<TextView?>(R.id.countdownSosText1)?.let {
                    Applanga.setText(it, getString(R.string.retryingSos))
                }
            }
        }

    }

    enum class Mode { NORMAL, BRACE }

    companion object {
        private const val LOG_TAG = "PanicCountdown"
        private const val COUNTDOWN_TIME_RESOLUTION = 10L
        private const val MODE_EXTRA = "Mode"
        /**
         * Sent to the interaction listener when the user cancels the countdown.
         */
        const val COUNTDOWN_DISMISSED = "CountdownDismissed"

    }
}
