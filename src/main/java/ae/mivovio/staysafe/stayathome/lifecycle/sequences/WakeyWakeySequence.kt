/*
 * Wakes a handler named in the sequence parameters. The class name stored under
 * WAKE_UP_CLASS_EXTRA is instantiated reflectively through its no-argument constructor, cast to
 * ShellService.WakingHandle and given the context and the bundle.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context
import android.os.Bundle

class WakeyWakeySequence(context: Context, type: SequenceType) : Sequence(context, type) {

    override suspend fun executeInternal() {
        sleepersAwake(parameters)
    }

    private fun sleepersAwake(data: Bundle?) {
        try {
            val className: String? = data?.getString(WAKE_UP_CLASS_EXTRA, "")
            // A missing or blank name does nothing, and any throwable from loading, instantiating,
            // casting or the handler itself is only logged.
            className?.takeIf { it.isNotBlank() }?.also {
                    (Class.forName(it).newInstance() as ShellService.WakingHandle?)?.also {
                        handle ->
                        handle.wakeyWakey(context, data)
                    }
            }
        } catch (throwable: Throwable) {
            Log.printStackTrace(throwable)
        }
    }


    companion object {
        const val WAKE_UP_CLASS_EXTRA = "WakeyClassExtra"
    }
}
