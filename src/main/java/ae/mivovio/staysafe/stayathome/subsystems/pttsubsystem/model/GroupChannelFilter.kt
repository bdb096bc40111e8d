/*
 * Keeps a stream unless its name fully matches PttModel.groupReservedRegex; a stream with a null
 * name is always kept.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

internal object GroupChannelFilter : (PttStream) -> Boolean
{
    override fun invoke
    (
        stream : PttStream
    ) : Boolean
    {
        return stream.name?.matches(PttModel.groupReservedRegex) != true
    }
}
