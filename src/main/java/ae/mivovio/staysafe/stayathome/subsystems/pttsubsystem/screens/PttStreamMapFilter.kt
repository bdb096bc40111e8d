/*
 * Predicate that keeps a stream only if its vlChannelId is a key of the given map. The map values
 * are never read, so for a map with key "a", a stream on "a" passes and one on "b" does not.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream

class PttStreamMapFilter(private val map: Map<String, PttStream>) : (PttStream) -> Boolean {
    override fun invoke(stream: PttStream): Boolean {
        return map.containsKey(stream.vlChannelId)
    }
}
