/*
 * Copies onto each stream, in place, the modifiedTimeStamp of the map entry with the same
 * vlChannelId. If there is no entry, or the entry's timestamp is null, the stream keeps its own.
 * For example, with map {"a" → 50}, a stream on "a" at 10 becomes 50, while one on "b" stays 10.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

class PttStreamTimeStampUpdater(val map: Map<String, PttStream>) : (PttStream) -> Unit {
    override fun invoke(adapterData: PttStream) {
        adapterData.modifiedTimeStamp = map[adapterData.vlChannelId]?.modifiedTimeStamp
            ?: adapterData.modifiedTimeStamp
    }
}
