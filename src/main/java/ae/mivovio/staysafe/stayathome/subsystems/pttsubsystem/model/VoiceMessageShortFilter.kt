/*
 * Accepts only messages of type "voice" whose duration is below 0.5; for example, 0.4 passes and
 * 0.5 does not.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorMessage

internal object VoiceMessageShortFilter: (WellaNorMessage) -> Boolean {
    override fun invoke(it: WellaNorMessage): Boolean
            = it.type == "voice" && it.duration < 0.5
}
