/*
 * Logs a warning and does no other work when executed.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

class DummySequence(context: Context, type: SequenceType) : Sequence(context, type) {
    override suspend fun executeInternal() {
        Log.w(LOG_TAG, "Dummy sequence")
    }

}
