package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import android.content.Context

/**
 * Starts the PTT model again once a shutdown that was asked to restart has finished.
 */
internal suspend fun restartAfterShutdown(context: Context) {
    // The restart reuses init, passing false as its flag.
    PttModel.getInstance().init(context, false)
}
