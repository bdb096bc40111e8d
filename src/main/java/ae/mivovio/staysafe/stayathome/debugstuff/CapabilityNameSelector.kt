package ae.mivovio.staysafe.stayathome.debugstuff

/**
 * Property accessor for a capability's name.
 */
internal object CapabilityNameSelector : (NetworkingMenuCapability) -> String {
    /**
     * Drops the numeric capability value; only the name reaches the caller.
     */
    override fun invoke(capability: NetworkingMenuCapability): String = capability.name
}
