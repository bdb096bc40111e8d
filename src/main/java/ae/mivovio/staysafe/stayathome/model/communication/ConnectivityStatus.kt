package ae.mivovio.staysafe.stayathome.model.communication

/**
 * Connectivity levels reported by [CommunicationMonitor].
 */
enum class ConnectivityStatus {
    /**
     * The status was not resolved yet.
     */
    UNKNOWN,

    /**
     * There is NO web connectivity.
     */
    NO_WEB,

    /**
     *  We can access the internet, but we are not sure whether we can access Safe Shield server
     */
    INTERNET_REACHABLE,

    /**
     * Safe Shield server is reachable session (and there is a chance you are
     * reasonably logged in)
     */
    SERVER_REACHABLE;

}
