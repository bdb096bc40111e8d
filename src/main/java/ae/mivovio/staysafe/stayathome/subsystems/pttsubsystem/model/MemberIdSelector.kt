/*
 * Selector function that extracts a user descriptor's numeric id, for example inside map calls.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttUserDescriptor

internal object MemberIdSelector : (PttUserDescriptor) -> Long {
    override fun invoke(userDescriptor: PttUserDescriptor): Long = userDescriptor.id
}
