/*
 * Labels a message as its createdAt and its duration, joined by " : ".
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage

internal object MessageTimestampLabel: (WellaNorMessage) -> String {
    override fun invoke(it: WellaNorMessage): String = "${it.createdAt} : ${it.duration}"
}
