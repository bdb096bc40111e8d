/*
 * Names the phases of the video lifecycle that the state machine moves between and that the
 * executor maps to sequences.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

enum class VideoState {
    NOT_INITIALISED,
    INITIALISING,
    IDLE,
    PREPARING_ARCHIVE,
    ARCHIVE_READY,
    PUBLISHING,
    STARTING_VIDEO,
    RECORDING_VIDEO,
    STOPPING_VIDEO,
    HANDLING_ERROR,
    AFTER_ERROR,
    SHUTTING_DOWN;

    companion object {
        /**
         * Scans for a matching ordinal, e.g. 2 gives IDLE; negative values or values of 12 and
         * above give null.
         */
        fun valueOf(value: Int): VideoState? {
            for (e in values()) {
                if (e.ordinal == value) {
                    return e
                }
            }
            return null
        }
    }
}
