/*
 * A channel stream whose text form shows its name and its modified timestamp as a date.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs

import java.util.Date

/**
 * Represents a channel
 */
class PttChannelDescriptor : PttStream() {

    override fun toString(): String {
        return "ChannelDescriptor(name=$name, modifiedTimeStamp=${Date(modifiedTimeStamp)})"
    }
}
