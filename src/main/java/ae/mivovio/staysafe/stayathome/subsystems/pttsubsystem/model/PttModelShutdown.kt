package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import android.content.Context

/**
 * PTT model shutdown
 */
internal suspend fun shutdown(context: Context) {
    // Shutdown reuses init, passing false as its flag.
    PttModel.getInstance().init(context, false)
}
