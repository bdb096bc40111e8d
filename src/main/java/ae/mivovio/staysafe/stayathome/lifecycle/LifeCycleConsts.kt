package ae.mivovio.staysafe.stayathome.lifecycle

/**
 * Writers and readers of these Bundle extras must use the same keys.
 */
object LifeCycleConsts {
    /**
     * Bundle key, set when the app is kicked out due to some reason.
     */
    const val KICKED_OUT_BUNDLE_KEY = "KickedOut"

    /**
     * Bundle key for the reason of a logout.
     */
    const val LOGOUT_REASON_BUNDLE_KEY = "LogoutReason"
}
