/*
 * Restores the stored configuration, then starts ShellService with START_ACTION as a foreground
 * service. The restore runs first, so the configuration is loaded before the service start is
 * requested.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Restores the configuration and starts the shell service in the foreground.
 */
class BootSequence(context: Context, type: SequenceType) : Sequence(context, type) {

    public override suspend fun executeInternal() {
        ConfigurationStore.restoreAndGet(context)
        ContextCompat.startForegroundService(context,
                Intent(context, ShellService::class.java)
                        .setAction(ShellService.START_ACTION)
        )
    }

}
