/*
 * Defines capability flags as bit values and ORs a fixed subset into one integer mask that callers
 * can send or test against.
 */
package ae.mivovio.staysafe.stayathome.model.configuration

object AppCapabilities {
    enum class Capabilities(val maskVal: Int) {
        SupportUserWaitingTimeIsOver(0x0001),

        SupportServerSosOnSlaIsOver(0x0002),

        SupportActiveReporterDashboard(0x0004),

        SupportPushForAssignUnassignUnit(0x0008)
    }

    /**
     * This combines 0x0001 and 0x0008, so the mask is 0x0009, and hasCapability returns true only
     * for those two flags.
     */
    val supportedCapabilities: Int = maskOf(Capabilities.SupportUserWaitingTimeIsOver,
                                            Capabilities.SupportPushForAssignUnassignUnit)

    private fun maskOf(vararg capabilities: Capabilities): Int {
        var mask: Int = 0
        capabilities.forEach { mask = mask or it.maskVal }
        return mask
    }

    // Tells if app supports the capability
    fun hasCapability(capability: Capabilities) = (capability.maskVal and supportedCapabilities) != 0
}
