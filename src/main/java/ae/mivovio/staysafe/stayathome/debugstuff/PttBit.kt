/*
 * Exposes a fixed set of named debug actions as a map from label to lambda, plus the labels sorted
 * for display. The model and the beep player are created lazily, on the first command that uses
 * them. The shutdown command also invokes the owner's onShutdown callback.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttBeepSounds
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PttBit(
    context: Context,
    private val onShutdown: () -> Unit
) {
    private val pttModel by lazy { PttModel.instance }
    private val pttBeepSounds by lazy { PttBeepSounds(context.applicationContext) }

    /**
     * Each lambda's return value is discarded: "ReLogin" returns the launched Job and the tone
     * entries return whatever play returns.
     */
    val commands: Map<String, () -> Any> = mapOf(
        "ReLogin" to { GlobalScope.launch { pttModel.fixLogin(context, true) } },

        "Incoming tone" to { pttBeepSounds.play(PttBeepSounds.ToneType.INCOMING) },
        "Busy tone" to { pttBeepSounds.play(PttBeepSounds.ToneType.CHANNEL_BUSY) },

        "Shutdown beeper" to { pttBeepSounds.shutdown(); onShutdown() }
    )

    /**
     * Sorted alphabetically: Busy tone, Incoming tone, ReLogin, Shutdown beeper.
     */
    val keys by lazy { commands.keys.sorted().toTypedArray() }

}
