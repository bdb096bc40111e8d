package ae.mivovio.staysafe.stayathome.debugstuff

/**
 * A networking capability
 *
 * @param capability the value of the capability
 * @param name the name of the capability
 */
data class NetworkingMenuCapability(val capability: Int, val name: String)
