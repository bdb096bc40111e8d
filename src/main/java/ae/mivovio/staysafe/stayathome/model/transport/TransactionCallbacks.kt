package ae.mivovio.staysafe.stayathome.model.transport

/**
 * Callback interface for an http transaction entry point
 */
interface TransactionCallbacks {
  /**
   * How the returned flag is used is up to the caller.
   */
  fun onSingleError(error: HttpRetcode): Boolean
  fun onFinalError(error: HttpRetcode)
  fun onSuccess(retcode: HttpRetcode)
}
