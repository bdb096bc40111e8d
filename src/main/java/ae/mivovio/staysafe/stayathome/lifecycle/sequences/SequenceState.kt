/*
 * Progress and outcome states of a sequence, with two kinds of failure.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

enum class SequenceState {
    NOT_STARTED,
    STARTING,
    RUNNING,
    FINISHED,
    FAILED,
    FAILED_AND_DONT_TRY_SUCH_AGAIN
}
