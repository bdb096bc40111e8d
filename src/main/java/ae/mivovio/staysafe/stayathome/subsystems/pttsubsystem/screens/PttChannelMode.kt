/*
 * Lists the three modes a channel screen can show.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

enum class PttChannelMode {
    GROUP,
    CHAT,
    INCIDENTS
}
