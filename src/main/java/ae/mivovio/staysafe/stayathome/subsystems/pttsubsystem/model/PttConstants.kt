/*
 * Holds one string constant shaped like an Android intent action name.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

object PttConstants {
    const val ON_MESSAGE_ACTION = "io.wellanor.voicelayersdksample.intent.MESSAGE_POST"
}
