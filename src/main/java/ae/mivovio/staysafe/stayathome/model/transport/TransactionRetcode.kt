/*
 * Generic result holding either data or an exception, plus an optional error code and description;
 * it counts as success only with no exception, no error code and a null or blank description.
 */
package ae.mivovio.staysafe.stayathome.model.transport

open class TransactionRetcode<T> {
  var errorCode: Int? = null
  var errorDescription: String? = null
  var exception: Exception? = null
  var data: T? = null

  open val isSuccess: Boolean
    get() = exception == null && errorDescription.isNullOrBlank() && errorCode == null

  val exceptionClass: Class<*>?
    get() = exception?.javaClass

  constructor(exception: Exception?) {
    this.exception = exception
  }

  constructor(data: T) {
    this.data = data
  }
}
