/*
 * Runs the video-controller work for each requested VideoState on one background looper thread, as
 * one shared singleton. A launch maps the state to a sequence object, hands it the context and the
 * shared VideoDriver, records it as the current sequence and posts it to the thread. Urgent states
 * must first be accepted by VideoStateMachine, and once accepted they abort the sequence launched
 * before them. Callers get back whether the launch was accepted and the sequence's execution
 * future.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoArchiveSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoDummySequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoErrorSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoInitialSetupSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoPublishSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoShutDownSequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoStartAllTheWaySequence
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoStoppingSequence
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.LooperThread

import android.content.Context

import java.lang.ref.WeakReference
import java.util.EnumSet

/**
 * Built only through getInstance, so the whole app shares one looper thread and one current
 * sequence.
 */
class VideoSequencesExecutor private constructor(context: Context) {
    /**
     * Held weakly as the application context; once it is cleared, launches return a default result
     * without running anything.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    private val looperThread = LooperThread().setName("VideoThread")
    private var currentSequence: VideoSequence? = null
    /**
     * Only these states are checked against the state machine and interrupt the running sequence;
     * other states are launched without that check.
     */
    private val urgentStates = EnumSet.of(
        VideoState.INITIALISING,
        VideoState.STOPPING_VIDEO,
        VideoState.HANDLING_ERROR,
        VideoState.SHUTTING_DOWN
    )
    /**
     * Shared by every sequence launched from this executor.
     */
    var driver = VideoDriver(context)

    /**
     * Builds a new sequence on each call; resting states such as IDLE or RECORDING_VIDEO map to a
     * VideoDummySequence.
     */
    private fun stateExecutor(state: VideoState): VideoSequence {
        when (state) {
            VideoState.NOT_INITIALISED -> return VideoDummySequence()
            VideoState.INITIALISING -> return VideoInitialSetupSequence()
            VideoState.IDLE -> return VideoDummySequence()
            VideoState.PREPARING_ARCHIVE -> return VideoArchiveSequence()
            VideoState.ARCHIVE_READY -> return VideoDummySequence()
            VideoState.PUBLISHING -> return VideoPublishSequence()
            VideoState.STARTING_VIDEO -> return VideoStartAllTheWaySequence()
            VideoState.RECORDING_VIDEO -> return VideoDummySequence()
            VideoState.STOPPING_VIDEO -> return VideoStoppingSequence()
            VideoState.HANDLING_ERROR -> return VideoErrorSequence()
            VideoState.AFTER_ERROR -> return VideoDummySequence()
            VideoState.SHUTTING_DOWN -> return VideoShutDownSequence()
        }
    }

    /**
     * Uses -1 as the incident id when no incident applies.
     */
    fun startSequenceForState(state: VideoState): SequenceLaunchResult {
        return startSequenceForState(state, -1)
    }

    /**
     * Synchronized so that capturing, aborting and replacing currentSequence cannot interleave
     * with another launch.
     */
    @Synchronized
    fun startSequenceForState(state: VideoState, incidentId: Long): SequenceLaunchResult {
        val context = contextRef.get()
        context?.let {
            var isStateSet = true
            // Example: from RECORDING_VIDEO, STOPPING_VIDEO is in the transition table, so it is
            // applied, the running sequence is aborted and a VideoStoppingSequence is posted; from
            // IDLE the same request is denied and isAccepted is false.
            val isHighPriority = urgentStates.contains(state)
            if (isHighPriority) {
                // Sequence for the current state, aborted once the urgent state is accepted
                val currentExecutor = currentSequence
                // The last launched sequence is captured above, before this call replaces currentState.
                isStateSet = VideoStateMachine.instance.setState(state)
                if (isStateSet) {
                    currentExecutor?.abort()
                }
            }
            val result = SequenceLaunchResult()
            // For non-urgent states isStateSet is still true here, so they always launch.
            if (isStateSet) {
                val sequence = stateExecutor(state)
                sequence.setup(it, driver)
                sequence.configure(isHighPriority, incidentId)
                // Replaced on every launch; a driver failure relaunches through HANDLING_ERROR
                // with the same incident id, which is urgent and so aborts whatever runs then.
                driver.onFailure = {
                    Log.i(LOG_TAG, "Auto stopping video due to failure")
                    startSequenceForState(VideoState.HANDLING_ERROR, incidentId)
                }
                Log.d(
                    LOG_TAG,
                    "Executing video sequence " + sequence.javaClass.simpleName + " for incident " + incidentId
                )
                result.isAccepted = true
                result.future = sequence.executionFuture
                // Recorded before posting so that a later urgent launch can find and abort this
                // sequence.
                currentSequence = sequence
                looperThread.post(sequence)
            } else {
                result.isAccepted = false
            }
            return result
        }
        return SequenceLaunchResult()
    }

    /**
     * Defaults to accepted with no future; launches that run a sequence set both fields.
     */
    class SequenceLaunchResult() {
        var isAccepted = true
        var future: FuturePromise<Boolean>? = null

    }

    companion object {
        private const val LOG_TAG = "VideoSequenceExecutor"
        private var instance: VideoSequencesExecutor? = null

        @Synchronized
        fun getInstance(context: Context): VideoSequencesExecutor {
            var executor = instance
            if (executor == null) {
                executor = VideoSequencesExecutor(context)
                instance = executor
            }
            return executor
        }

        @Synchronized
        fun shutdown(context: Context) {
            val videoSequencesExecutor: VideoSequencesExecutor? = instance
            if (videoSequencesExecutor != null) {
                videoSequencesExecutor.contextRef = WeakReference(context)
            }
            videoSequencesExecutor?.startSequenceForState(VideoState.SHUTTING_DOWN)
            videoSequencesExecutor?.looperThread?.shutdown()
            instance = null
        }
    }
}
