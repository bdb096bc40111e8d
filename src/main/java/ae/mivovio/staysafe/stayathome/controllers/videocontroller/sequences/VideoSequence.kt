/*
 * Base for video control sequences that run as a Runnable. Callers first call setup to supply the
 * context and driver, and may call configure to set urgency and incident id. run() then reads the
 * verbose preference, resets the success flag and calls the subclass's execute(). It resolves
 * executionFuture with the result, or with false if execute throws. Subclasses chain step() calls.
 * Each step records a failure, and it also fails while the shared VideoStateMachine is in
 * STOPPING_VIDEO or SHUTTING_DOWN.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoDriver
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoSequencesExecutor
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoStateMachine
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch

import android.content.Context
import android.widget.Toast

import java.util.Locale

/**
 * Base class for video sequences.
 * Keeps track of whether all steps have succeeded so far
 * and of the time taken by each stage.
 */
abstract class VideoSequence : Runnable {

    /**
     * context and driver are lateinit, and run() reads context immediately, so setup must be
     * called before run.
     */
    protected lateinit var context: Context
    protected lateinit var driver: VideoDriver
    var isUrgent: Boolean = false
    /**
     * Defaults to 0 and can only be changed through configure.
     */
    var incidentId: Long = 0
        private set
    val executionFuture: FuturePromise<Boolean> = FuturePromise.create()
    /**
     * Once a step sets this to false it stays false until resetSuccess, which run() calls at the
     * start of every run.
     */
    private var success = true
    private val stopwatch = Stopwatch()

    /**
     * This can be true even when no step failed: for example, another caller moving the state
     * machine to STOPPING_VIDEO makes it true.
     */
    protected val isFail: Boolean
        get() = !success || isStopping

    val videoSystemState: VideoState
        get() = VideoStateMachine.instance.currentState

    private val isStopping: Boolean
        get() = videoSystemState == VideoState.STOPPING_VIDEO || videoSystemState == VideoState.SHUTTING_DOWN

    fun configure(urgent: Boolean, incidentId: Long) {
        this.isUrgent = urgent
        this.incidentId = incidentId
    }

    fun setup(context: Context, driver: VideoDriver): VideoSequence {
        this.context = context
        this.driver = driver
        return this
    }

    /**
     * Always returns true.
     */
    fun resetSuccess(): Boolean {
        success = true
        return true
    }

    /**
     * Returns true only if result is true and the system is not stopping. A false result also
     * clears success, but stopping alone does not. For example, result=true in state SHUTTING_DOWN
     * returns false while success stays true.
     */
    protected fun step(text: String, result: Boolean): Boolean {
        val myName = this.javaClass.simpleName
        if (!result) {
            Log.w(LOG_TAG, "Sequence $myName fails on $text")
            success = false
        }
        if (isStopping) {
            Log.d(LOG_TAG, "Sequence $myName was stopped when doing $text")
        }
        val passed = result && !isStopping
        if (passed && verboseMode) {
            // The lap time comes from the instance-wide stopwatch, so it covers the time since the
            // previous lap rather than since the run started.
            Log.v(LOG_TAG, String.format(Locale.getDefault(), "PASSED (%5dmS): %s, stage: %s", stopwatch.lap(), myName, text))
        }
        return passed
    }

    /**
     * Returns whatever the state machine's setState returns, which lets callers pass it straight
     * to step.
     */
    fun setVideoSystemState(state: VideoState): Boolean {
        return VideoStateMachine.instance.setState(state)
    }

    override fun run() {
        init(context)
        // This local stopwatch shadows the field and measures the whole run, while the field is
        // used for per-step laps.
        val stopwatch = Stopwatch()
        try {
            resetSuccess()
            Log.d(LOG_TAG, "Starting sequence " + this.javaClass.simpleName)
            val result = execute()
            executionFuture.resolve(result)
            Log.d(LOG_TAG, "Sequence took " + stopwatch.elapsed() + " and " + if (result) "SUCCEEDED" else "FAILED")
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Error in execution " + e + " after " + stopwatch.elapsed())
            executionFuture.resolve(false)
        }
    }

    private fun init(context: Context) {
        // verboseMode lives in the companion object and is shared by all sequences, so every run
        // overwrites the value set through verbose() with the stored preference, which defaults to
        // false.
        verboseMode = Prefs.read(context, "VideoSequenceVerbose", false)
    }

    open fun abort() {
        Log.d(LOG_TAG, "Aborting " + this.javaClass.simpleName)
    }

    protected fun stop() {
        // Hands control to the executor's sequence for STOPPING_VIDEO instead of tearing down
        // inline.
        VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.STOPPING_VIDEO)
    }

    internal abstract fun execute(): Boolean

    fun showToast(stringResource: Int) {
        // The Toast is built and shown inside a Runnable passed to JobManager.runMain, not on the
        // calling thread.
        JobManager.runMain(Runnable {
            Toast.makeText(context, stringResource, Toast.LENGTH_LONG).show()
        })
    }

    companion object {
        private val LOG_TAG = "VideoSequence"
        private var verboseMode: Boolean = false

        fun verbose(verbose: Boolean) {
            verboseMode = verbose
        }
    }
}
