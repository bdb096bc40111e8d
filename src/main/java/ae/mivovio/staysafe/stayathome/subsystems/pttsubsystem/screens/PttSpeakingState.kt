/*
 * Four speaking states as an enum: idle, disabled, speaking and silent.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

enum class PttSpeakingState {
    IDLE, DISABLED, SPEAKING, SILENT
}
