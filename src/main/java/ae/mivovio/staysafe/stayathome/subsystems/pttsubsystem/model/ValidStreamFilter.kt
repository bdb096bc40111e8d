/*
 * Predicate that keeps a stream only when the stream's own isValid check returns true.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

internal object ValidStreamFilter : (PttStream) -> Boolean {
    override fun invoke(it: PttStream): Boolean = it.isValid()
}
