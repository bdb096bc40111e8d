package ae.mivovio.staysafe.stayathome.utils.legacy

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import java.util.EnumMap

/**
 * Constants that reflect Video states in Javascript
 */
enum class VideoJsState(val jsInterpretation: Int) {
    /**
     * Clients see these numbers, not the enum ordinals, so they must stay stable.
     */
    IDLE(0),
    STARTING(1),
    RECORDING(2),
    FINISHING(3),
    ERROR(4);

    /** Maps Kotlin VideoStates to their Javascript values; unknown or null states give -1 */
    companion object {
        /**
         * A VideoState not put into this map falls back to -1 in jsOrdinalState.
         */
        private val videoStateToOrdinal = EnumMap<VideoState, VideoJsState>(VideoState::class.java)

        /**
         * For example, RECORDING_VIDEO gives 2, STOPPING_VIDEO gives 3, and null gives -1.
         */
        fun jsOrdinalState(state: VideoState?) = state?.let { videoStateToOrdinal.get(it) }?.jsInterpretation ?: run { -1 }

        /**
         * Several internal states collapse into one client state, so a Javascript value cannot be
         * mapped back to a single VideoState.
         */
        init {
            videoStateToOrdinal.put(VideoState.NOT_INITIALISED, IDLE)
            videoStateToOrdinal.put(VideoState.INITIALISING, IDLE)
            videoStateToOrdinal.put(VideoState.IDLE, IDLE)
            videoStateToOrdinal.put(VideoState.PREPARING_ARCHIVE, STARTING)
            videoStateToOrdinal.put(VideoState.ARCHIVE_READY, STARTING)
            videoStateToOrdinal.put(VideoState.PUBLISHING, STARTING) // Clients see as STARTING
            videoStateToOrdinal.put(VideoState.STARTING_VIDEO, STARTING) // Clients see as STARTING
            videoStateToOrdinal.put(VideoState.RECORDING_VIDEO, RECORDING)
            videoStateToOrdinal.put(VideoState.STOPPING_VIDEO, FINISHING) // Clients see as FINISHING
            videoStateToOrdinal.put(VideoState.HANDLING_ERROR, ERROR) // Clients see as ERROR
            videoStateToOrdinal.put(VideoState.SHUTTING_DOWN, ERROR) // Clients see as ERROR

        }
    }
}
