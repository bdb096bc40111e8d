/*
 * The stages of a panic, from routine through countdown to panic and back; only PANIC reports
 * isPanic.
 */
package ae.mivovio.staysafe.stayathome.model.panic

enum class PanicState {
    ROUTINE,
    COUNTDOWN,
    MOVING_TO_PANIC,
    BRACING_FOR_PANIC,
    PANIC,
    MOVING_TO_ROUTINE;
    val isPanic get() = this == PANIC
}
