package ae.mivovio.staysafe.stayathome.jsbridge

/**
 * Specifies the status of a promise.
 */
enum class PromiseState {
    PENDING, // equal 0
    RESOLVED, // equal 1
    DISCARDED, // equal 2
    REJECTED
}
