/*
 * Keeps the single current video state and changes it only along an allowed-transition table, or
 * to a state that may be entered from anywhere. The companion object exposes a lazily created
 * instance and static queries on its state. setState applies the transition under a lock, then
 * calls registered listeners on the calling thread if the state really changed. shutdown clears
 * the listeners and resets the state directly, without checking the table.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicReference

class VideoStateMachine {

    /**
     * Accepted from any current state, bypassing transitionMap, so a shutdown request is never
     * denied.
     */
    private val superiorStates = EnumSet.of(VideoState.SHUTTING_DOWN)
    private val videoStateRegistrar = VideoStateRegistrar()
    /**
     * Atomic so that reads need no lock; writes happen only in the synchronized transition and
     * shutdown.
     */
    private val currentStateRef = AtomicReference( VideoState.NOT_INITIALISED )
    var videoIncidentId: Long = -1

    companion object {
        private const val LOG_TAG = "VideoStateMachine"
        private const val VIDEO_STATE_EVENT = "VideoStateEvent"

        private val statesIndicatingStarting = EnumSet.of(
            VideoState.PREPARING_ARCHIVE,
            VideoState.PUBLISHING,
            VideoState.STARTING_VIDEO)

        /**
         * The starting states plus RECORDING_VIDEO.
         */
        private val statesIndicatingStartingOrStarted = statesIndicatingStarting+VideoState.RECORDING_VIDEO

        val instance: VideoStateMachine by lazy { VideoStateMachine() }
        /**
         * What remains startable is INITIALISING, IDLE, ARCHIVE_READY, STOPPING_VIDEO and
         * AFTER_ERROR.
         */
        private val nonStartableStates = statesIndicatingStartingOrStarted.union(
            EnumSet.of(VideoState.HANDLING_ERROR,
                VideoState.NOT_INITIALISED,
                VideoState.SHUTTING_DOWN))

        /**
         * All listeners share the one VIDEO_STATE_EVENT key, so each one hears every state change.
         */
        fun register(stateListener: VideoStateListener) {
            instance.videoStateRegistrar.register(VIDEO_STATE_EVENT, stateListener)
        }

        fun unregister(stateListener: VideoStateListener) {
            instance.videoStateRegistrar.unregister(VIDEO_STATE_EVENT, stateListener)
        }

        /**
         * Depends only on the organisation configuration, not on the current state.
         */
        fun canDoVideo(): Boolean {
            return ConfigurationStore.instance.orgConfigs.flagCheck(78)
        }

        fun isVideoStartedOrStarting() =
            statesIndicatingStartingOrStarted.contains(instance.currentState)

        fun isInStartableState(): Boolean {
            return !nonStartableStates.contains(instance.currentState)
        }
    }

    /**
     * Example: IDLE to IDLE is allowed and returns true, but previousState equals currentState, so
     * no listener is called. Because previousState is read before the lock, another thread may
     * change the state in between.
     */
    fun setState(newState: VideoState): Boolean {
        val previousState = currentStateRef.get()
        val isApplied = transition(newState)
        Log.d(LOG_TAG, "VideoState change " + previousState.name + "-->" + newState.name + " " + if (isApplied) "Succeeded" else "Denied")
        if (isApplied && previousState != currentState) {
            videoStateRegistrar.call()
        }
        return isApplied
    }

    @Synchronized
    private fun transition(state: VideoState): Boolean {
        // Example: from RECORDING_VIDEO only STOPPING_VIDEO, HANDLING_ERROR or SHUTTING_DOWN are
        // accepted.
        val isApplied = superiorStates.contains(state) || transitionMap(currentState).contains(state)
        if (isApplied) {
            currentStateRef.set(state)
        }
        return isApplied
    }

    @Synchronized
    fun shutdown() {
        Log.v(LOG_TAG, "The state machine is shut down, effective now.")
        videoStateRegistrar.clear()
        currentStateRef.set(VideoState.NOT_INITIALISED)
    }

    val currentState: VideoState
        get() = currentStateRef.get()

    /**
     * Exhaustive over VideoState; STOPPING_VIDEO can lead only to IDLE, and SHUTTING_DOWN only to
     * NOT_INITIALISED.
     */
    private fun transitionMap(from: VideoState): Set<VideoState> {
        return when (from) {
            VideoState.NOT_INITIALISED -> EnumSet.of(VideoState.INITIALISING)
            VideoState.INITIALISING -> EnumSet.of(VideoState.IDLE, VideoState.NOT_INITIALISED)
            VideoState.IDLE -> EnumSet.of(
                VideoState.PREPARING_ARCHIVE,
                VideoState.STARTING_VIDEO,
                VideoState.IDLE
            )
            VideoState.PREPARING_ARCHIVE -> EnumSet.of(VideoState.ARCHIVE_READY, VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)
            VideoState.ARCHIVE_READY -> EnumSet.of(VideoState.PUBLISHING, VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)
            VideoState.PUBLISHING -> EnumSet.of(VideoState.RECORDING_VIDEO, VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)
            VideoState.STARTING_VIDEO -> EnumSet.of(VideoState.RECORDING_VIDEO,
                VideoState.STOPPING_VIDEO,
                VideoState.HANDLING_ERROR)
            VideoState.RECORDING_VIDEO -> EnumSet.of(VideoState.STOPPING_VIDEO, VideoState.HANDLING_ERROR)
            VideoState.STOPPING_VIDEO -> EnumSet.of(VideoState.IDLE)
            VideoState.HANDLING_ERROR -> EnumSet.of(VideoState.IDLE, VideoState.AFTER_ERROR)
            VideoState.AFTER_ERROR -> EnumSet.of(VideoState.IDLE, VideoState.INITIALISING, VideoState.PREPARING_ARCHIVE , VideoState.STARTING_VIDEO)
            VideoState.SHUTTING_DOWN -> EnumSet.of(VideoState.NOT_INITIALISED)
        }
    }

    /**
     * Inner class so that call can read the outer machine's current state.
     */
    private inner class VideoStateRegistrar : WeakRegister<VideoStateListener>(true) {

        fun call() {
            // Read once so that every listener in this pass receives the same state, even if it
            // changes during the loop.
            val currentState = currentState
            for (videoStateListener in getCallees(VIDEO_STATE_EVENT)) {
                videoStateListener.onStateChange(currentState)
            }
        }
    }

    interface VideoStateListener {
        fun onStateChange(newState: VideoState)
    }
}
